// Stand-in of the Velocity proxy's plugin container (no registry serves Velocity).
package com.velocitypowered.proxy.plugin.loader

import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.PluginDescription
import java.util.Optional
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VelocityPluginContainer(override val description: PluginDescription) : PluginContainer {

    override var instance: Optional<Any> = Optional.empty()

    private var service: ExecutorService? = null

    /** Made on first use. */
    override val executorService: ExecutorService
        @Synchronized get() = service ?: Executors.newCachedThreadPool().also { service = it }
}
