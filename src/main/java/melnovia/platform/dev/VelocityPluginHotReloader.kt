/*
 * Hot-reloads a single Velocity plugin in place by driving the proxy's internal Java plugin loader
 * and plugin manager through reflection, and supplies the platform hooks that
 * AbstractPluginReloader calls. Unloading first delivers a shutdown event straight to the plugin's
 * own handlers. It then strips the plugin's listeners, scheduled tasks, command aliases, executor
 * and manager entries, and closes its class loader last. Loading builds a fresh loader over the
 * jar's folder, turns the jar into a description and a container, injects the plugin through Guice
 * modules, and registers it with the manager and the event manager. Enabling then delivers an
 * initialize event the same way, and the companion's reload gives a one-call entry point.
 */
package melnovia.platform.dev

import com.google.inject.AbstractModule
import com.google.inject.Module
import com.google.inject.name.Names
import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.event.Continuation
import com.velocitypowered.api.event.EventHandler
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.PluginDescription
import com.velocitypowered.api.plugin.PluginManager
import com.velocitypowered.api.proxy.ProxyServer
import com.velocitypowered.api.scheduler.ScheduledTask
import java.io.Closeable
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import melnovia.common.dev.AbstractPluginReloader
import melnovia.common.dev.DevReloadOutcome
import melnovia.library.reflex.Reflex
import melnovia.platform.VelocityRuntime

/**
 * Velocity 插件热重载，通过反射直接重新实例化插件。
 *
 * 反射路径：
 * - `com.velocitypowered.proxy.plugin.loader.java.JavaPluginLoader.loadCandidate(Path)`
 * - `JavaPluginLoader.createPluginFromCandidate(PluginDescription)`
 * - `JavaPluginLoader.createModule(PluginContainer)`
 * - `JavaPluginLoader.createPlugin(PluginContainer, Module...)`
 * - `PluginManager.registerPlugin(PluginContainer)`
 */
open class VelocityPluginHotReloader(
    private val explicitServer: ProxyServer? = null,
) : AbstractPluginReloader<PluginContainer>() {

    /**
     * The proxy passed to the constructor wins; otherwise the runtime-held proxy is resolved again
     * on every call rather than cached.
     */
    private fun server(): ProxyServer = explicitServer ?: VelocityRuntime.proxyServer()

    override fun platformId(): String = "velocity"

    override fun listPluginNames(): List<String> =
        server().pluginManager.plugins.map { it.description.id }

    /**
     * Lookup order is an exact lookup by the lowercased name, then a scan comparing id or display
     * name while ignoring case. For example, "MyPlugin" first tries getPlugin("myplugin"), then
     * matches a plugin whose display name is "myplugin" in any case. Returns null when nothing
     * matches.
     */
    override fun findPlugin(name: String): PluginContainer? {
        val pm = server().pluginManager
        // 优先用小写 id 直查，再 fallback 按 id / name 忽略大小写扫描
        pm.getPlugin(name.lowercase()).orElse(null)?.let { return it }
        return pm.plugins.firstOrNull { plugin ->
            plugin.description.id.equals(name, ignoreCase = true) ||
                plugin.description.name.orElse(null)?.equals(name, ignoreCase = true) == true
        }
    }

    override fun pluginNameOf(plugin: PluginContainer): String = plugin.description.id

    override fun pluginVersionOf(plugin: PluginContainer): String? =
        plugin.description.version.orElse(null)

    /**
     * Returns a refusal message, or null to allow the reload. The proxy's own "velocity" container
     * and any container without an instance are rejected, because there is no plugin object to
     * tear down or rebuild.
     */
    override fun checkTargetAllowed(plugin: PluginContainer, resolvedName: String): String? {
        // id == 'velocity' 自己就是 Velocity 本体容器
        if (resolvedName.equals("velocity", ignoreCase = true) || !plugin.instance.isPresent) {
            return "Cannot hot-reload virtual/built-in Velocity plugin '$resolvedName'."
        }
        return null
    }

    /**
     * Prefers the description's source path when it points to an existing regular file, and
     * otherwise asks the instance's class for its code source. Returns null when neither resolves.
     */
    override fun resolveSourceJar(plugin: PluginContainer): File? {
        plugin.description.source.orElse(null)?.toFile()?.takeIf { it.isFile }?.let { return it }
        return plugin.instance.orElse(null)?.let { resolveCodeSourceFile(it) }
    }

    /**
     * Collects the ids of other plugins that declare a dependency on the resolved name, split by
     * whether that dependency is optional. A plugin that lists the target twice appears twice. The
     * target itself is skipped by identity.
     */
    override fun findDependents(target: PluginContainer, resolvedName: String): Dependents {
        val hard = mutableListOf<String>()
        val soft = mutableListOf<String>()
        for (other in server().pluginManager.plugins) {
            if (other === target) continue
            for (dep in other.description.dependencies) {
                if (!dep.id.equals(resolvedName, ignoreCase = true)) continue
                if (dep.isOptional) soft += other.description.id else hard += other.description.id
            }
        }
        return Dependents(hard, soft)
    }

    /**
     * Order matters here. The shutdown event runs while the plugin's listeners, tasks and instance
     * are still live, and the class loader is closed only after the manager maps drop the
     * container. Listener, task, executor and class loader steps are wrapped in runCatching, so
     * their failures do not abort the rest of the teardown.
     */
    override fun unloadPlugin(plugin: PluginContainer) {
        val server = server()
        val pm = server.pluginManager
        val instance = plugin.instance.orElse(null)
        // Captured before any teardown, because both the instance and its loader are needed by the
        // later steps.
        val pluginCl = instance?.javaClass?.classLoader

        // 1) ProxyShutdownEvent 通知插件即将被卸载
        dispatchLifecycleEvent(server, plugin, ProxyShutdownEvent())

        // 2) 注销该插件实例的事件监听
        instance?.let { runCatching { server.eventManager.unregisterListeners(it) } }

        // 3) 取消调度任务（通过调度器内部的 `tasksByPlugin` 按插件实例查找）
        if (instance != null) {
            // A null result from the reflective tasksByPlugin call skips cancelling entirely.
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val tasks = Reflex.invokeMethodOrNull(server.scheduler, "tasksByPlugin", instance) as Collection<ScheduledTask>?
                tasks?.forEach { it.cancel() }
            }
        }

        // 4) 注销命令 alias（通过 CommandManager.getAliases + getCommandMeta）
        if (instance != null) {
            unregisterPluginCommands(server, instance)
        }

        // 4.5) 关闭插件容器自身的 executor 线程池
        (Reflex.getPropertyOrNull(plugin, "service") as ExecutorService?)?.let { runCatching { it.shutdownNow() } }

        // 5) 从 PluginManager 内部的 pluginsById / pluginInstances 中删除该容器
        @Suppress("UNCHECKED_CAST")
        val pluginsById = Reflex.getProperty(pm, "pluginsById") as MutableMap<String, PluginContainer>?
        pluginsById?.entries?.removeIf { it.value === plugin }
        // Entries are removed by identity against the container, whatever key they are stored
        // under.
        @Suppress("UNCHECKED_CAST")
        val pluginInstances = Reflex.getProperty(pm, "pluginInstances") as MutableMap<Any, PluginContainer>?
        pluginInstances?.entries?.removeIf { it.value === plugin }

        // 6) 关闭插件 ClassLoader，释放文件句柄
        if (pluginCl is Closeable) {
            // Runs after both manager maps have dropped the container, so no manager lookup still
            // reaches classes from the closed loader.
            runCatching { pluginCl.close() }
        }
    }

    /**
     * Builds a fresh JavaPluginLoader bound to the jar's directory. loadCandidate reads the jar
     * into a description, and createPluginFromCandidate yields the description whose mainClass is
     * read below. The container wraps that description, createPlugin injects and instantiates the
     * plugin, and registerPlugin plus registerInternally expose it to the proxy.
     */
    override fun loadPlugin(jarFile: File): PluginContainer {
        val server = server()
        val pm = server.pluginManager
        // The proxy's internal classes are resolved through the plugin manager's own class loader;
        // passing false to forName skips static initialization at lookup time.
        val loaderCl = pm::class.java.classLoader
        val javaLoaderClass = Class.forName(JAVA_PLUGIN_LOADER, false, loaderCl)
        val containerClass = Class.forName(VELOCITY_PLUGIN_CONTAINER, false, loaderCl)

        // The directory holding the jar serves as the loader's base directory; for example,
        // "plugins/x.jar" gives "plugins".
        val baseDir: Path = jarFile.parentFile?.toPath() ?: jarFile.toPath().parent
        val ctor = javaLoaderClass.getConstructor(ProxyServer::class.java, Path::class.java)
        val javaLoader = ctor.newInstance(server, baseDir)

        val candidate = Reflex.invokeMethod(javaLoader, "loadCandidate", jarFile.toPath()) as PluginDescription?
            ?: error("JavaPluginLoader.loadCandidate returned null for ${jarFile.name}")
        val realDesc = Reflex.invokeMethod(javaLoader, "createPluginFromCandidate", candidate) as PluginDescription?
            ?: error("JavaPluginLoader.createPluginFromCandidate returned null for ${jarFile.name}")

        // Captured before the try block, so the catch can close the new class loader even when
        // failure comes before any instance exists.
        var createdCl: ClassLoader? = (Reflex.getPropertyOrNull(realDesc, "mainClass") as Class<*>?)?.classLoader

        // Any failure from here on closes the loader created for this attempt and rethrows the
        // original exception.
        try {
            val containerCtor = containerClass.getConstructor(PluginDescription::class.java)
            val container = containerCtor.newInstance(realDesc) as PluginContainer

            val pluginModule = Reflex.invokeMethod(javaLoader, "createModule", container) as Module?
                ?: error("JavaPluginLoader.createModule returned null for ${realDesc.id}")
            val serverModule = createServerModule(server, container)

            // createPlugin takes a Module vararg, so it is looked up with the array type and
            // invoked reflectively, with the plugin module placed before the server module.
            javaLoaderClass.getMethod("createPlugin", PluginContainer::class.java, Array<Module>::class.java)
                .invoke(javaLoader, container, arrayOf<Module>(pluginModule, serverModule))

            // Prefers the instance's own loader once instantiation has succeeded, and falls back
            // to the main class's loader otherwise.
            createdCl = container.instance.orElse(null)?.javaClass?.classLoader ?: createdCl
            Reflex.invokeMethod(pm, "registerPlugin", container)

            // 同步注册插件实例的事件监听到 EventManager
            container.instance.orElse(null)?.let {
                // Registers the new instance's listeners under its container, so later events
                // published through the event manager reach it.
                Reflex.invokeMethodOrNull(server.eventManager, "registerInternally", container, it)
            }
            return container
        } catch (ex: Throwable) {
            (createdCl as? Closeable)?.runCatching { close() }
            throw ex
        }
    }

    /**
     * Success means the container now holds an instance; the initialize event goes only to this
     * plugin's handlers.
     */
    override fun enablePlugin(plugin: PluginContainer): Boolean {
        dispatchLifecycleEvent(server(), plugin, ProxyInitializeEvent())
        return plugin.instance.isPresent
    }

    /**
     * 直接同步派发某个生命周期事件给单个容器的订阅者，不经过 EventManager 的事件分发。
     * 优先取 EventManager 内部 `handlersByType` 中属于该容器的注册（按 order 排序），
     * 逐个同步执行其 handler；找不到时回退为扫描插件实例上带 @Subscribe 的方法。
     */
    private fun dispatchLifecycleEvent(server: ProxyServer, container: PluginContainer, event: Any) {
        val eventManager = server.eventManager
        val handlersByType = Reflex.getPropertyOrNull(eventManager, "handlersByType")
        // handlersByType is queried by the exact event class. Registrations are kept when their
        // plugin is this container, then sorted ascending by order, with a missing order counting
        // as 0. For example, orders 5, -1 and null run as -1, null and then 5.
        val registrations = if (handlersByType != null) {
            @Suppress("UNCHECKED_CAST")
            (Reflex.invokeMethodOrNull(handlersByType, "get", event::class.java) as Collection<Any>?)
                ?.filter { Reflex.getPropertyOrNull(it, "plugin") === container }
                ?.sortedBy { Reflex.getPropertyOrNull(it, "order") as Short? ?: 0.toShort() }
        } else null
        // The fallback also covers registrations that exist but none for this container.
        // getMethods lists public methods, inherited ones included. A method whose parameter is a
        // supertype of the event also matches.
        if (registrations.isNullOrEmpty()) {
            // fallback：直接扫描容器 instance 上带 @Subscribe 的 method（不走 EventManager）。
            val instance = container.instance.orElse(null) ?: return
            instance.javaClass.methods.forEach { method ->
                if (method.isAnnotationPresent(Subscribe::class.java) && method.parameterCount == 1
                    && method.parameterTypes[0].isAssignableFrom(event::class.java)
                ) {
                    method.isAccessible = true
                    method.invoke(instance, event)
                }
            }
            return
        }
        registrations.forEach { reg ->
            @Suppress("UNCHECKED_CAST")
            val handler = Reflex.getPropertyOrNull(reg, "handler") as EventHandler<Any>? ?: return@forEach
            // 调用 handler 的 `executeAsync`，并同步等待返回的任务执行完毕。
            invokeEventHandlerSync(handler, event)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun invokeEventHandlerSync(handler: EventHandler<Any>, event: Any) {
        // A null task means there is nothing to wait on, so the method returns at once.
        val task = handler.executeAsync(event) ?: return
        // The continuation counts the latch down on either outcome. A failure is stored and
        // rethrown on the calling thread after the wait. If the task has not resumed within 30
        // seconds, the wait ends and any stored error is still checked.
        val latch = CountDownLatch(1)
        val error = AtomicReference<Throwable?>()
        task.execute(object : Continuation {
            override fun resume() {
                latch.countDown()
            }
            override fun resumeWithException(exception: Throwable) {
                error.set(exception)
                latch.countDown()
            }
        })
        latch.await(30, TimeUnit.SECONDS)
        error.get()?.let { throw it }
    }

    /**
     * Iterates over a copy of the alias list, because unregister changes the registrations during
     * the loop. Owners are compared to the instance by identity, and aliases without meta or
     * without an owner are skipped.
     */
    private fun unregisterPluginCommands(server: ProxyServer, instance: Any) {
        val cm = server.commandManager
        // CommandManager API：getAliases() / getCommandMeta / unregister(CommandMeta)
        cm.aliases.toList().forEach { alias ->
            val meta = cm.getCommandMeta(alias) ?: return@forEach
            val owner = Reflex.invokeMethodOrNull(meta, "getPlugin") ?: return@forEach
            if (owner === instance) {
                runCatching { cm.unregister(meta) }
            }
        }
    }

    /**
     * 构建 Guice 模块：把 ProxyServer / PluginManager / EventManager / CommandManager
     * 以及全部 PluginContainer（含新容器，按 id 命名）绑定进注入器
     */
    private fun createServerModule(server: ProxyServer, newContainer: PluginContainer): Module {
        // The LinkedHashSet keeps the manager's order and does not add the new container again if
        // an equal one is already present. Each container is bound under a name equal to its id,
        // so the new plugin can inject other containers by @Named id.
        val allContainers = LinkedHashSet(server.pluginManager.plugins).apply { add(newContainer) }
        return object : AbstractModule() {
            override fun configure() {
                bind(ProxyServer::class.java).toInstance(server)
                bind(PluginManager::class.java).toInstance(server.pluginManager)
                bind(EventManager::class.java).toInstance(server.eventManager)
                bind(CommandManager::class.java).toInstance(server.commandManager)
                allContainers.forEach { c ->
                    bind(PluginContainer::class.java).annotatedWith(Names.named(c.description.id)).toInstance(c)
                }
            }
        }
    }

    companion object {
        private const val JAVA_PLUGIN_LOADER = "com.velocitypowered.proxy.plugin.loader.java.JavaPluginLoader"
        private const val VELOCITY_PLUGIN_CONTAINER = "com.velocitypowered.proxy.plugin.loader.VelocityPluginContainer"

        /**
         * Static entry point for Java callers. It builds a reloader bound to the given proxy and
         * delegates to the base reload, with force defaulting to false.
         */
        @JvmStatic
        @JvmOverloads
        fun reload(server: ProxyServer, pluginName: String, force: Boolean = false): DevReloadOutcome =
            VelocityPluginHotReloader(server).reload(pluginName, force)
    }
}
