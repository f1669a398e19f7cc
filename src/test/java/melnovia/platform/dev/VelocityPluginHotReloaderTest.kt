/*
 * Integration tests of VelocityPluginHotReloader on the in-memory proxy, using the demo jar that
 * the build puts in target/plugins. A full reload must swap the instance, class, context and
 * command owner, and must shut down the old executor, loader, tasks and listeners. Refusals must
 * leave the loaded plugin in place, force must reload past hard dependents, and a missing or
 * broken jar must fail without throwing.
 */
package melnovia.platform.dev

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.proxy.VelocityServer
import melnovia.common.MelnoVia
import melnovia.platform.writeJar
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path

class VelocityPluginHotReloaderTest {

    @TempDir lateinit var dir: Path
    /**
     * stop runs after each test, so every test must call start first, or reading this lateinit
     * property throws.
     */
    private lateinit var server: VelocityServer

    /** Starts the stand-in proxy on a folder holding the demo plugin's jar, as the build made it. */
    private fun start(): VelocityServer {
        // Takes the first entry of target/plugins; the folder must exist and hold the demo jar, or
        // this throws.
        val demoJar = Files.list(Path.of("target", "plugins")).use { it.findFirst().get() }
        Files.copy(demoJar, dir.resolve("demo.jar"))
        // start fires ProxyInitializeEvent, so the demo plugin has already opened and activated
        // its context before the test reads it.
        return VelocityServer(dir).also { server = it; it.start() }
    }

    @AfterEach
    fun stop() = server.shutdown()

    @Test
    fun `reload replaces the demo plugin with a fresh instance from its jar`() {
        start()
        val old = server.pluginManager.getPlugin("demo").get()
        val oldInstance = old.instance.get()
        val oldContext = MelnoVia.activeContext()
        val oldExecutor = old.executorService

        // The id is given in upper case, and the test still expects demo to be found.
        val outcome = VelocityPluginHotReloader.reload(server, "DEMO")
        assertTrue(outcome.success, outcome.message)
        // Both versions read 1.0 because the same jar is loaded again.
        assertTrue("'demo' (1.0 -> 1.0)" in outcome.message, outcome.message)

        val fresh = server.pluginManager.getPlugin("demo").get()
        val instance = fresh.instance.get()
        // A different class object shows that a new class loader loaded the fresh instance.
        assertNotSame(oldInstance.javaClass, instance.javaClass)
        assertFalse(old in server.pluginManager.plugins)
        assertTrue(oldContext.isClosed)
        assertSame(instance, MelnoVia.activeContext().nativePlugin)
        assertSame(instance, server.commandManager.getCommandMeta("demo")!!.getPlugin())
        assertTrue(oldExecutor.isShutdown)
        // A closed URLClassLoader finds no resources, so null here means the old loader was
        // closed.
        assertNull((oldInstance.javaClass.classLoader as URLClassLoader).findResource("velocity-plugin.json"))
        // The delayed task that the old onInitialize scheduled must have been cancelled.
        assertTrue(server.scheduler.tasksByPlugin(oldInstance).isEmpty())
        // With its listeners gone, the old instance schedules nothing on a new initialize event.
        server.eventManager.fire(ProxyInitializeEvent())
        assertTrue(server.scheduler.tasksByPlugin(oldInstance).isEmpty())

        // Without a server given, the reloader uses the proxy that the runtime holds.
        assertTrue(VelocityPluginHotReloader().reload("demo", false).success)
        assertNotSame(instance, server.pluginManager.getPlugin("demo").get().instance.get())
    }

    @Test
    fun `refusals unload nothing and force reloads past hard dependents`() {
        // Reuses the demo main class and declares a non-optional dependency on demo, which makes
        // it a hard dependent.
        writeJar(dir.resolve("dependent.jar"), """{"id":"dependent","main":"melnovia.example.DemoPlugin","dependencies":[{"id":"demo"}]}""")
        start()
        val demo = server.pluginManager.getPlugin("demo").get()
        val reloader = VelocityPluginHotReloader(server)

        val unknown = reloader.reload("missing")
        assertFalse(unknown.success)
        // The proxy's own plugin is registered first, then jars load in sorted name order:
        // demo.jar before dependent.jar.
        assertTrue("velocity, demo, dependent" in unknown.message, unknown.message)
        // Reloading the proxy's own plugin is refused.
        assertFalse(reloader.reload("velocity").success)
        val refused = reloader.reload("demo")
        assertFalse(refused.success)
        assertTrue("dependent" in refused.message, refused.message)
        // A refusal leaves the same container registered.
        assertSame(demo, server.pluginManager.getPlugin("demo").get())

        val forced = reloader.reload("demo", true)
        assertTrue(forced.success, forced.message)
        assertTrue("dependent" in forced.message, forced.message)
    }

    @Test
    fun `a missing jar refuses and a broken jar comes back as a failed outcome`() {
        start()
        val jar = dir.resolve("demo.jar")
        // Without the jar, the reload stops with "No jar" before anything is unloaded.
        Files.delete(jar)
        val noJar = VelocityPluginHotReloader.reload(server, "demo")
        assertFalse(noJar.success)
        assertTrue("No jar" in noJar.message, noJar.message)

        // The jar exists but names a missing main class. The failure comes after unloading, and
        // the message carries the root cause's text, which names that class.
        writeJar(jar, """{"id":"demo","main":"melnovia.example.Missing"}""")
        val broken = VelocityPluginHotReloader.reload(server, "demo")
        assertFalse(broken.success)
        assertTrue("melnovia.example.Missing" in broken.message, broken.message)
    }
}
