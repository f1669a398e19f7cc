// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.plugin.meta

data class PluginDependency(val id: String, val isOptional: Boolean)
