package melnovia.example

import com.velocitypowered.proxy.VelocityServer
import melnovia.platform.dev.VelocityPluginHotReloader
import java.nio.file.Path

/** Starts the stand-in proxy on target/plugins, reloads the plugin named by the first argument, then shuts down. */
fun main(args: Array<String>) {
    val server = VelocityServer(Path.of("target", "plugins"))
    server.start()
    println("Loaded plugins: " + server.pluginManager.plugins.joinToString { it.description.id })
    val outcome = VelocityPluginHotReloader.reload(server, args.firstOrNull() ?: "demo")
    println("Reload success=${outcome.success}: ${outcome.message}")
    server.shutdown()
}
