// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.scheduler

import java.util.concurrent.TimeUnit

interface Scheduler {
    fun buildTask(plugin: Any, runnable: Runnable): TaskBuilder

    interface TaskBuilder {
        fun delay(time: Long, unit: TimeUnit): TaskBuilder
        fun schedule(): ScheduledTask
    }
}

interface ScheduledTask {
    fun cancel()
}
