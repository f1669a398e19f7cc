// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.proxy

import com.velocitypowered.api.command.CommandManager
import com.velocitypowered.api.event.EventManager
import com.velocitypowered.api.plugin.PluginManager
import com.velocitypowered.api.scheduler.Scheduler

interface ProxyServer {
    val pluginManager: PluginManager
    val eventManager: EventManager
    val commandManager: CommandManager
    val scheduler: Scheduler
}
