package melnovia.common.platform

import melnovia.common.MelnoVia
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformSession

interface PlatformIO
interface PlatformExecutor
interface PlatformListener
interface PlatformCommand
interface PlatformAdapter

/** The platform's service implementations, stored in a context under [CONTEXT_KEY]. */
class PlatformServices(
    val io: PlatformIO,
    val executor: PlatformExecutor,
    val listener: PlatformListener,
    val command: PlatformCommand,
    val adapter: PlatformAdapter
) {
    companion object {
        @JvmField
        val CONTEXT_KEY = ContextKey.of<PlatformServices>("PlatformServices")
    }
}

/** Binds platform services to a context. */
object PlatformFactory {

    /** Stores the services in the context and, when [activate] is true, makes it the active one. */
    @JvmStatic
    fun bindPlatform(context: PluginContext, services: PlatformServices, activate: Boolean) {
        context.put(PlatformServices.CONTEXT_KEY, services)
        if (activate) MelnoVia.setActiveContext(context)
    }
}

/** A session that hands each submitted task to [executor]. */
class BasicPlatformSession(
    override val context: PluginContext,
    private val executor: (Runnable) -> Unit
) : PlatformSession {

    override fun submit(task: Runnable) = executor(task)
}
