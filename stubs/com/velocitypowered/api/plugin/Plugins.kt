// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.plugin

import com.velocitypowered.api.plugin.meta.PluginDependency
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ExecutorService

interface PluginManager {
    fun getPlugin(id: String): Optional<PluginContainer>
    val plugins: Collection<PluginContainer>
}

interface PluginContainer {
    val description: PluginDescription
    val instance: Optional<Any>
    val executorService: ExecutorService
}

interface PluginDescription {
    val id: String
    val name: Optional<String>
    val version: Optional<String>
    val source: Optional<Path>
    val dependencies: Collection<PluginDependency>
}
