package melnovia.common.runtime.platform

import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import java.io.File

/** One platform backend: native plugin lookups, descriptor reading and opening a context. */
interface PlatformProvider {

    fun platformId(): String

    fun isNativePluginPresent(pluginName: String): Boolean

    fun readPluginDescriptor(jarFile: File): PlatformPluginDescriptor?

    fun open(context: PluginContext): PlatformSession

    companion object {
        /** Context key of the provider that opened a context. */
        @JvmField
        val CONTEXT_KEY = ContextKey.of<PlatformProvider>("PlatformProvider")
    }
}

/** A plugin's descriptor as read from its jar; missing keys are null. */
data class PlatformPluginDescriptor(
    val id: String?,
    val version: String?,
    val main: String?,
    val depends: List<String>,
    val softDepends: List<String>,
    val description: String?
)

/** An opened context; work submitted here runs on the platform's scheduler. */
interface PlatformSession {

    val context: PluginContext

    fun submit(task: Runnable)
}
