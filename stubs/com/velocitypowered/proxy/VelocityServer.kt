// Stand-in of the Velocity proxy (no registry serves Velocity): a plugin manager, an event manager,
// a scheduler and a command manager that do the real work, and a start on a plugins folder.
package com.velocitypowered.proxy

import com.google.inject.AbstractModule
import com.velocitypowered.api.command.Command
import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.command.CommandMeta
import com.velocitypowered.api.event.Continuation
import com.velocitypowered.api.event.EventHandler
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.event.EventTask
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.PluginManager
import com.velocitypowered.api.proxy.ProxyServer
import com.velocitypowered.api.scheduler.ScheduledTask
import com.velocitypowered.api.scheduler.Scheduler
import com.velocitypowered.proxy.plugin.loader.VelocityPluginContainer
import com.velocitypowered.proxy.plugin.loader.java.JavaPluginDescription
import com.velocitypowered.proxy.plugin.loader.java.JavaPluginLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class VelocityServer(private val pluginsDirectory: Path) : ProxyServer {
    override val pluginManager = VelocityPluginManager()
    override val eventManager = VelocityEventManager()
    override val commandManager = VelocityCommandManager()
    override val scheduler = VelocityScheduler()

    init {
        val own = VelocityPluginContainer(JavaPluginDescription("velocity", "Velocity", null, null, emptyList(), ""))
        pluginManager.registerPlugin(own)
    }

    /** Loads each jar of the plugins folder, then fires ProxyInitializeEvent. */
    fun start() {
        val loader = JavaPluginLoader(this, pluginsDirectory)
        val jars = Files.list(pluginsDirectory).use { s -> s.filter { it.toString().endsWith(".jar") }.sorted().toList() }
        for (jar in jars) {
            val container = VelocityPluginContainer(loader.createPluginFromCandidate(loader.loadCandidate(jar)))
            loader.createPlugin(container, loader.createModule(container), object : AbstractModule() {
                override fun configure() {
                    bind(ProxyServer::class.java).toInstance(this@VelocityServer)
                    bind(PluginManager::class.java).toInstance(pluginManager)
                    bind(EventManager::class.java).toInstance(eventManager)
                    bind(CommandManager::class.java).toInstance(commandManager)
                }
            })
            pluginManager.registerPlugin(container)
            eventManager.registerInternally(container, container.instance.get())
        }
        eventManager.fire(ProxyInitializeEvent())
    }

    fun shutdown() {
        eventManager.fire(ProxyShutdownEvent())
        scheduler.executor.shutdownNow()
    }
}

class VelocityPluginManager : PluginManager {
    private val pluginsById = LinkedHashMap<String, PluginContainer>()
    private val pluginInstances = HashMap<Any, PluginContainer>()

    override fun getPlugin(id: String): Optional<PluginContainer> = Optional.ofNullable(pluginsById[id])
    override val plugins: Collection<PluginContainer> get() = pluginsById.values.toList()

    fun registerPlugin(container: PluginContainer) {
        pluginsById[container.description.id] = container
        container.instance.ifPresent { pluginInstances[it] = container }
    }
}

class VelocityEventManager : EventManager {
    class Registration(val plugin: PluginContainer, val order: Short, val handler: EventHandler<Any>)

    private val handlersByType = HashMap<Class<*>, MutableList<Registration>>()

    /** Registers the listener's @Subscribe methods; a handler returns the method's EventTask, else null. */
    @Synchronized
    fun registerInternally(plugin: PluginContainer, listener: Any) {
        for (method in listener.javaClass.methods) {
            val subscribe = method.getAnnotation(Subscribe::class.java) ?: continue
            val handler = EventHandler<Any> { method.invoke(listener, it) as? EventTask }
            handlersByType.getOrPut(method.parameterTypes[0]) { ArrayList() } += Registration(plugin, subscribe.order, handler)
        }
    }

    @Synchronized
    override fun unregisterListeners(plugin: Any) {
        handlersByType.values.forEach { regs -> regs.removeIf { it.plugin.instance.orElse(null) === plugin } }
    }

    /** Runs every handler of the event's class, in order. */
    fun fire(event: Any) {
        // Handlers here run synchronously on the calling thread and fire returns nothing, unlike
        // Velocity, whose fire returns a CompletableFuture and runs handlers asynchronously.
        val regs = synchronized(this) { handlersByType[event.javaClass].orEmpty().sortedBy { it.order } }
        regs.forEach { reg ->
            reg.handler.executeAsync(event)?.execute(object : Continuation {
                override fun resume() {}
                override fun resumeWithException(exception: Throwable) = throw exception
            })
        }
    }
}

class VelocityScheduler : Scheduler {
    val executor = Executors.newScheduledThreadPool(1) { r -> Thread(r, "velocity-scheduler").apply { isDaemon = true } }
    private val tasks = HashMap<Any, MutableList<ScheduledTask>>()

    override fun buildTask(plugin: Any, runnable: Runnable) = object : Scheduler.TaskBuilder {
        private var delayMillis = 0L

        override fun delay(time: Long, unit: TimeUnit) = apply { delayMillis = unit.toMillis(time) }

        override fun schedule(): ScheduledTask {
            val future: Future<*> = executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS)
            val task = object : ScheduledTask {
                override fun cancel() {
                    future.cancel(false)
                    synchronized(tasks) { tasks[plugin]?.remove(this) }
                }
            }
            synchronized(tasks) { tasks.getOrPut(plugin) { ArrayList() } += task }
            return task
        }
    }

    fun tasksByPlugin(plugin: Any): Collection<ScheduledTask> = synchronized(tasks) { tasks[plugin].orEmpty().toList() }
}

class VelocityCommandManager : CommandManager {
    private val metas = LinkedHashMap<String, CommandMeta>()

    override val aliases: Collection<String> get() = synchronized(metas) { metas.keys.toList() }
    override fun getCommandMeta(alias: String): CommandMeta? = synchronized(metas) { metas[alias] }
    override fun unregister(meta: CommandMeta) = synchronized(metas) { meta.aliases.forEach { metas.remove(it, meta) } }
    override fun register(meta: CommandMeta, command: Command) = synchronized(metas) { meta.aliases.forEach { metas[it] = meta } }

    override fun metaBuilder(alias: String) = object : CommandMeta.Builder {
        private var owner: Any? = null

        override fun plugin(plugin: Any) = apply { owner = plugin }

        override fun build(): CommandMeta = object : CommandMeta {
            override val aliases = listOf(alias)
            override fun getPlugin() = owner
        }
    }
}
