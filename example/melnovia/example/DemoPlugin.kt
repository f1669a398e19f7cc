/*
 * A Velocity plugin, built by Guice injection, that on ProxyInitializeEvent creates a
 * PluginContext keyed by its container id and opens VelocityRuntime on it. It then submits a
 * logging task to the session, registers a command, and schedules a delayed task. On
 * ProxyShutdownEvent it closes that context. The context field is the only state shared by the two
 * handlers.
 */
package melnovia.example

import com.google.inject.Inject
import com.velocitypowered.api.command.Command
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.annotation.DataDirectory
import com.velocitypowered.api.proxy.ProxyServer
import melnovia.common.runtime.PluginContext
import melnovia.platform.VelocityRuntime
import org.slf4j.Logger
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** An example Velocity plugin that opens the runtime for itself on start and closes it on shutdown. */
class DemoPlugin @Inject constructor(
    val server: ProxyServer,
    val logger: Logger,
    @DataDirectory val configDirectory: Path,
    private val container: PluginContainer
) {
    /**
     * Stays null until onInitialize runs, so a shutdown event that comes first closes nothing.
     */
    private var context: PluginContext? = null

    @Subscribe
    fun onInitialize(event: ProxyInitializeEvent) {
        val ctx = PluginContext(container.description.id, this).also { context = it }
        VelocityRuntime().open(ctx).submit { logger.info("Session task ran for '{}'", ctx.pluginId) }
        val commands = server.commandManager
        // The alias is the plugin id, and this instance is the command's owner; the reload test
        // checks that owner against the fresh instance.
        commands.register(commands.metaBuilder(ctx.pluginId).plugin(this).build(), object : Command {})
        server.scheduler.buildTask(this) { logger.info("Delayed task ran") }.delay(1, TimeUnit.MINUTES).schedule()
    }

    @Subscribe
    fun onShutdown(event: ProxyShutdownEvent) {
        context?.close()
    }
}
