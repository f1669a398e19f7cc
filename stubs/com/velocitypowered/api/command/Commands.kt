// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.command

interface Command

interface CommandMeta {
    val aliases: Collection<String>
    fun getPlugin(): Any?

    interface Builder {
        fun plugin(plugin: Any): Builder
        fun build(): CommandMeta
    }
}

interface CommandManager {
    val aliases: Collection<String>
    fun getCommandMeta(alias: String): CommandMeta?
    fun unregister(meta: CommandMeta)
    fun metaBuilder(alias: String): CommandMeta.Builder
    fun register(meta: CommandMeta, command: Command)
}
