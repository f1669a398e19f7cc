/*
 * Binds a Velocity plugin object to the platform-independent plugin context. open() reads the
 * server, logger and config directory from the plugin by reflection, stores them in the context,
 * registers the Velocity service implementations and returns a session whose tasks run on the
 * proxy scheduler. The companion lookups first use the host cached in a context. If a context has
 * a plugin but no host, they extract and cache it on demand; otherwise they use a static last-seen
 * server. readPluginDescriptor parses velocity-plugin.json from a jar without needing any context.
 */
package melnovia.platform

import com.velocitypowered.api.proxy.ProxyServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import melnovia.common.MelnoVia
import melnovia.common.platform.BasicPlatformSession
import melnovia.common.platform.PlatformFactory
import melnovia.common.platform.PlatformServices
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformPluginDescriptor
import melnovia.common.runtime.platform.PlatformProvider
import melnovia.common.runtime.platform.PlatformSession
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Locale
import java.util.jar.JarFile
import com.google.gson.JsonParser

/**
 * The Velocity backend entry in the [PlatformProvider] mesh.
 *
 * Keeps a per-context [VelocityHost] (server + logger + config dir), read from the Velocity
 * plugin instance and stored in the context. [proxyServer] falls back to the last server
 * seen when no context resolves one.
 */
class VelocityRuntime : PlatformProvider {

    /** Server, logger and config directory read from the Velocity plugin object. */
    data class VelocityHost(
        val server: ProxyServer,
        val logger: Logger,
        val configDirectory: Path?
    )

    override fun platformId(): String = "velocity"

    /**
     * Looks up only the static last-seen server, so it returns false before any open() or host()
     * call. The name is lowercased with Locale.ROOT before the lookup, and any exception counts as
     * not present.
     */
    override fun isNativePluginPresent(pluginName: String): Boolean {
        return runCatching {
            val server = lastProxyServer
            val plugin = server?.pluginManager?.getPlugin(pluginName.lowercase(Locale.ROOT))
            plugin?.isPresent == true
        }.getOrDefault(false)
    }

    /**
     * Returns null when the jar has no velocity-plugin.json. Keys that are missing or JSON null
     * become null fields rather than errors.
     */
    override fun readPluginDescriptor(jarFile: File): PlatformPluginDescriptor? {
        JarFile(jarFile).use { jar ->
            val entry = jar.getJarEntry("velocity-plugin.json") ?: return null
            jar.getInputStream(entry).use { input ->
                val obj = InputStreamReader(input, StandardCharsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
                fun str(key: String): String? = obj.get(key)?.takeIf { !it.isJsonNull }?.asString
                val depends = ArrayList<String>()
                val softDepends = ArrayList<String>()
                // Entries that are not objects, or that lack a non-null id, are skipped. An
                // optional value of true puts the id in softDepends; false, absent or null puts it
                // in depends. For example, {"id":"a","optional":true} gives softDepends ["a"], and
                // {"id":"b"} gives depends ["b"].
                obj.getAsJsonArray("dependencies")?.forEach { el ->
                    if (el.isJsonObject) {
                        val depId = el.asJsonObject.get("id")?.takeIf { !it.isJsonNull }?.asString ?: return@forEach
                        if (el.asJsonObject.get("optional")?.takeIf { !it.isJsonNull }?.asBoolean == true) softDepends.add(depId) else depends.add(depId)
                    }
                }
                return PlatformPluginDescriptor(str("id"), str("version"), str("main"), depends, softDepends, str("description"))
            }
        }
    }

    /**
     * Throws IllegalArgumentException if the context has no native plugin or the plugin exposes no
     * ProxyServer.
     */
    override fun open(context: PluginContext): PlatformSession {
        val nativePlugin = context.nativePlugin
            ?: throw IllegalArgumentException("Expected Velocity plugin instance, got null")
        val host = extractHost(nativePlugin, context.pluginId)
        // Updates the static fallback so that proxyServer and isNativePluginPresent work without a
        // context.
        lastProxyServer = host.server

        // putIfAbsent keeps a provider already registered in the context, while put replaces any
        // earlier host, so the context always holds the host from this call.
        context.putIfAbsent(PlatformProvider.CONTEXT_KEY, this)
        context.put(HOST_KEY, host)

        PlatformFactory.bindPlatform(
            context,
            PlatformServices(
                VelocityIO(context),
                VelocityExecutor(context),
                VelocityListener(context),
                VelocityCommand(context),
                VelocityAdapter
            ),
            true
        )

        // Work submitted through the session is scheduled on the Velocity scheduler, with the
        // native plugin as the task owner.
        return BasicPlatformSession(context) { runnable ->
            host.server.scheduler.buildTask(nativePlugin, runnable).schedule()
        }
    }

    companion object {
        /**
         * Context key for the cached host, shared by open, host and proxyServer.
         */
        private val HOST_KEY = ContextKey.of<VelocityHost>("VelocityRuntime.host")

        /** Last proxy server seen; fallback for [proxyServer] when no context resolves one. */
        @Volatile private var lastProxyServer: ProxyServer? = null

        /**
         * Returns the cached host if there is one. Otherwise it extracts the host from the native
         * plugin, caches it and refreshes the fallback server. Throws IllegalStateException when
         * the context has no native plugin.
         */
        @JvmStatic
        fun host(ctx: PluginContext = MelnoVia.activeContext()): VelocityHost {
            ctx.get(HOST_KEY)?.let { return it }
            val nativePlugin = ctx.nativePlugin
                ?: throw IllegalStateException("PluginContext '${ctx.pluginId}' is not bound to a Velocity plugin (closed=${ctx.isClosed}).")
            val extracted = extractHost(nativePlugin, ctx.pluginId)
            ctx.put(HOST_KEY, extracted)
            lastProxyServer = extracted.server
            return extracted
        }

        @JvmStatic
        fun nativePlugin(ctx: PluginContext = MelnoVia.activeContext()): Any {
            return ctx.nativePlugin
                ?: throw IllegalStateException("PluginContext '${ctx.pluginId}' is not bound to a Velocity plugin (closed=${ctx.isClosed}).")
        }

        /**
         * Resolution order is the host cached in ctx, then extraction through host() when ctx has
         * a native plugin, then the static last-seen server. It throws only when all three fail,
         * for example with a null context before any open().
         */
        @JvmStatic
        fun proxyServer(ctx: PluginContext? = MelnoVia.activeContextOrNull()): ProxyServer {
            if (ctx != null) {
                ctx.get(HOST_KEY)?.let { return it.server }
                if (ctx.nativePlugin != null) return host(ctx).server
            }
            return lastProxyServer
                ?: throw IllegalStateException("Velocity ProxyServer is not available.")
        }

        /**
         * Pull (server, logger, configDir) out of any object with the corresponding getters /
         * fields. Falls back to a slf4j logger named after the plugin id if absent.
         */
        private fun extractHost(nativePlugin: Any, pluginId: String): VelocityHost {
            // The server is the only required property: the logger has a fallback, and the config
            // directory may stay null.
            val server = readProperty<ProxyServer>(nativePlugin, "getServer", "server")
                ?: throw IllegalArgumentException("Expected Velocity plugin exposing getServer(): ProxyServer, got ${nativePlugin::class.java.name}")
            val logger = readProperty<Logger>(nativePlugin, "getLogger", "logger")
                ?: LoggerFactory.getLogger(pluginId.ifEmpty { nativePlugin::class.java.simpleName })
            val configDir = readProperty<Path>(nativePlugin, "getConfigDirectory", "configDirectory")
            return VelocityHost(server, logger, configDir)
        }

        /** Tries the public getter first, then the declared field up the class hierarchy. */
        private inline fun <reified T : Any> readProperty(target: Any, getter: String, field: String): T? {
            // Any failure on the getter path is swallowed, such as no public method or an
            // invocation error, and the field search follows. A getter that returns the wrong type
            // also falls through to the field search.
            runCatching {
                val m = target.javaClass.getMethod(getter)
                m.isAccessible = true
                val v = m.invoke(target)
                if (v is T) return v
            }
            // Walks superclasses up to Object but does not search Object itself.
            var cls: Class<*>? = target.javaClass
            while (cls != null && cls != Any::class.java) {
                try {
                    val f = cls.getDeclaredField(field)
                    f.isAccessible = true
                    val v = f.get(target)
                    if (v is T) return v
                    // The first class that declares the field decides the result: a null value or
                    // one of the wrong type returns null without searching superclasses.
                    return null
                } catch (e: NoSuchFieldException) {
                    // Only a missing field moves the search to the superclass; any other error
                    // ends it with null.
                    cls = cls.superclass
                } catch (e: Throwable) {
                    return null
                }
            }
            return null
        }
    }
}
