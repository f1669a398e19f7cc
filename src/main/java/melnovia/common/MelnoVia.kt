package melnovia.common

import melnovia.common.runtime.PluginContext

/** Holds the active [PluginContext], the one that lookups without a context use. */
object MelnoVia {

    @Volatile private var active: PluginContext? = null

    /** Throws IllegalStateException when no context has been made active. */
    @JvmStatic
    fun activeContext(): PluginContext = active ?: throw IllegalStateException("No active PluginContext.")

    @JvmStatic
    fun activeContextOrNull(): PluginContext? = active

    internal fun setActiveContext(context: PluginContext) {
        active = context
    }
}
