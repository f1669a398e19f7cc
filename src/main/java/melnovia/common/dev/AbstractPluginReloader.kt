package melnovia.common.dev

import java.io.File

/** Result of a reload: whether it succeeded, and what happened. */
data class DevReloadOutcome(val success: Boolean, val message: String)

/**
 * Reloads one plugin in place: find → checkTargetAllowed → resolveSourceJar → findDependents →
 * unload → load → enable. A platform supplies the hooks; any refusal leaves the plugin loaded.
 */
abstract class AbstractPluginReloader<P : Any> {

    /** Ids of the other plugins that depend on the target, by whether the dependency is optional. */
    data class Dependents(val hard: List<String>, val soft: List<String>)

    protected abstract fun platformId(): String
    protected abstract fun listPluginNames(): List<String>
    protected abstract fun findPlugin(name: String): P?
    protected abstract fun pluginNameOf(plugin: P): String
    protected abstract fun pluginVersionOf(plugin: P): String?
    /** Returns a refusal message, or null to allow the reload. */
    protected abstract fun checkTargetAllowed(plugin: P, resolvedName: String): String?
    protected abstract fun resolveSourceJar(plugin: P): File?
    protected abstract fun findDependents(target: P, resolvedName: String): Dependents
    protected abstract fun unloadPlugin(plugin: P)
    protected abstract fun loadPlugin(jarFile: File): P
    protected abstract fun enablePlugin(plugin: P): Boolean

    /** The file the instance's class was loaded from, when it is a file. */
    protected fun resolveCodeSourceFile(instance: Any): File? = runCatching {
        File(instance.javaClass.protectionDomain.codeSource.location.toURI()).takeIf { it.isFile }
    }.getOrNull()

    /**
     * Hard dependents refuse the reload unless [force]. A failure while unloading, loading or
     * enabling comes back as a failed outcome with the underlying cause's message.
     */
    fun reload(pluginName: String, force: Boolean = false): DevReloadOutcome {
        val plugin = findPlugin(pluginName)
            ?: return fail("Plugin '$pluginName' not found. Loaded: ${listPluginNames().joinToString()}")
        val name = pluginNameOf(plugin)
        checkTargetAllowed(plugin, name)?.let { return fail(it) }
        val jar = resolveSourceJar(plugin) ?: return fail("No jar found for plugin '$name'.")
        val dependents = findDependents(plugin, name)
        if (dependents.hard.isNotEmpty() && !force) {
            return fail("Plugin '$name' is required by ${dependents.hard.joinToString()}; reload with force to go on.")
        }
        val oldVersion = pluginVersionOf(plugin)
        return runCatching {
            unloadPlugin(plugin)
            val loaded = loadPlugin(jar)
            check(enablePlugin(loaded)) { "Plugin '$name' has no instance after enabling." }
            val stale = dependents.hard + dependents.soft
            DevReloadOutcome(true, "[${platformId()}] Reloaded '$name' ($oldVersion -> ${pluginVersionOf(loaded)})." +
                if (stale.isEmpty()) "" else " Dependents that may still hold the old instance: ${stale.joinToString()}")
        }.getOrElse { fail("Reload of '$name' failed: ${generateSequence(it) { e -> e.cause }.last().message}") }
    }

    private fun fail(message: String) = DevReloadOutcome(false, "[${platformId()}] $message")
}
