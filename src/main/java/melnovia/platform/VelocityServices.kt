/*
 * Velocity's implementations of the five platform service interfaces. Four are classes that keep
 * the context they were made for; the adapter is one shared object.
 */
package melnovia.platform

import melnovia.common.platform.PlatformAdapter
import melnovia.common.platform.PlatformCommand
import melnovia.common.platform.PlatformExecutor
import melnovia.common.platform.PlatformIO
import melnovia.common.platform.PlatformListener
import melnovia.common.runtime.PluginContext

/** Velocity services that [VelocityRuntime.open] binds to a context. */
class VelocityIO(val context: PluginContext) : PlatformIO

class VelocityExecutor(val context: PluginContext) : PlatformExecutor

class VelocityListener(val context: PluginContext) : PlatformListener

class VelocityCommand(val context: PluginContext) : PlatformCommand

object VelocityAdapter : PlatformAdapter
