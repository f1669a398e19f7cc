/*
 * Tests VelocityRuntime against the in-memory VelocityServer: binding on open, session scheduling,
 * host lookups and their fallbacks, native plugin presence and descriptor parsing. Each test uses
 * a JUnit temp folder as both the plugins folder and the config directory. MelnoVia's active
 * context is global, so each test that reads it first calls open itself.
 */
package melnovia.platform

import com.velocitypowered.api.proxy.ProxyServer
import com.velocitypowered.proxy.VelocityServer
import melnovia.common.MelnoVia
import melnovia.common.platform.PlatformServices
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformPluginDescriptor
import melnovia.common.runtime.platform.PlatformProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/** Writes a jar holding only a velocity-plugin.json, or nothing when [json] is null. */
internal fun writeJar(path: Path, json: String?): Path {
    // The jar file is created even when json is null, so the file exists but has no entries.
    JarOutputStream(Files.newOutputStream(path)).use { out ->
        if (json != null) {
            out.putNextEntry(JarEntry("velocity-plugin.json"))
            out.write(json.toByteArray())
        }
    }
    return path
}

class VelocityRuntimeTest {

    /**
     * Exposes the host values as properties; a null server makes open refuse the plugin.
     */
    class GetterPlugin(val server: ProxyServer?, val logger: Logger? = null, val configDirectory: Path? = null)

    /**
     * Has no logger or data directory, so the extracted host gets a logger named after the context
     * id and a null configDirectory.
     */
    class FieldPlugin(private val server: ProxyServer)

    @TempDir lateinit var dir: Path

    /**
     * Lazy, so the server is built only after JUnit has injected dir.
     */
    private val server by lazy { VelocityServer(dir) }
    private val plugin by lazy { GetterPlugin(server, LoggerFactory.getLogger("getter"), dir) }

    @Test
    fun `open binds host, provider and services and makes the context active`() {
        val runtime = VelocityRuntime()
        val ctx = PluginContext("demo", plugin)
        assertSame(ctx, runtime.open(ctx).context)
        assertSame(ctx, MelnoVia.activeContext())
        assertSame(runtime, ctx.get(PlatformProvider.CONTEXT_KEY))
        // The host is compared by value: the server, this plugin's logger and dir.
        assertEquals(VelocityRuntime.VelocityHost(server, plugin.logger!!, dir), VelocityRuntime.host(ctx))
        val services = ctx.get(PlatformServices.CONTEXT_KEY)!!
        assertEquals(listOf("VelocityIO", "VelocityExecutor", "VelocityListener", "VelocityCommand", "VelocityAdapter"),
            listOf(services.io, services.executor, services.listener, services.command, services.adapter).map { it.javaClass.simpleName })
        // Both a context without a native plugin and a plugin whose server is null are refused.
        assertThrows<IllegalArgumentException> { runtime.open(PluginContext("none", null)) }
        assertThrows<IllegalArgumentException> { runtime.open(PluginContext("serverless", GetterPlugin(null))) }
    }

    @Test
    fun `session tasks run on the proxy scheduler owned by the plugin`() {
        val session = VelocityRuntime().open(PluginContext("demo", plugin))
        val ran = CountDownLatch(1)
        session.submit { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // One task recorded under the plugin shows that submit schedules with the native plugin as
        // the task's owner.
        assertEquals(1, server.scheduler.tasksByPlugin(plugin).size)
    }

    @Test
    fun `lookups use the given, active, extracted and last-seen host, and fail on a closed context`() {
        val ctx = PluginContext("demo", plugin)
        VelocityRuntime().open(ctx)
        // With no context given, the lookup goes through the active context, which open has just
        // set.
        assertSame(VelocityRuntime.host(ctx), VelocityRuntime.host())
        assertSame(plugin, VelocityRuntime.nativePlugin())
        assertSame(server, VelocityRuntime.proxyServer())

        // Extracted on demand from a private field, with the logger named after the plugin id.
        val other = VelocityServer(dir)
        val fielded = PluginContext("fielded", FieldPlugin(other))
        val host = VelocityRuntime.host(fielded)
        assertSame(other, host.server)
        assertEquals("fielded", host.logger.name)
        assertNull(host.configDirectory)
        // A context with no native plugin still gets a server: the one seen last, here other.
        assertSame(other, VelocityRuntime.proxyServer(PluginContext("unbound", null)))

        ctx.close()
        val error = assertThrows<IllegalStateException> { VelocityRuntime.host(ctx) }
        // The message must report the closed state, so this failure differs from a lookup on an
        // unknown plugin.
        assertTrue("closed=true" in error.message!!, error.message)
        assertThrows<IllegalStateException> { VelocityRuntime.nativePlugin(ctx) }
    }

    @Test
    fun `native plugins are found through the last-seen proxy by lowercased name`() {
        val runtime = VelocityRuntime()
        runtime.open(PluginContext("demo", plugin))
        // The proxy registers its own plugin under the id velocity, so this name matches only
        // after lowercasing.
        assertTrue(runtime.isNativePluginPresent("Velocity"))
        assertFalse(runtime.isNativePluginPresent("missing"))
    }

    @Test
    fun `descriptor splits dependencies by optional and is null without velocity-plugin json`() {
        val json = """{"id":"a","version":"2","main":"a.Main","description":null,
            "dependencies":[{"id":"x"},{"id":"y","optional":true},{"id":"z","optional":null},"bad",{"optional":true}]}"""
        val runtime = VelocityRuntime()
        // Traced: x has no optional flag and z has optional null, so both are hard; y has optional
        // true, so it is soft; "bad" and the entry without an id are dropped; the null description
        // stays null.
        assertEquals(PlatformPluginDescriptor("a", "2", "a.Main", listOf("x", "z"), listOf("y"), null),
            runtime.readPluginDescriptor(writeJar(dir.resolve("a.jar"), json).toFile()))
        // A jar without velocity-plugin.json gives null, not a descriptor full of nulls.
        assertNull(runtime.readPluginDescriptor(writeJar(dir.resolve("empty.jar"), null).toFile()))
    }
}
