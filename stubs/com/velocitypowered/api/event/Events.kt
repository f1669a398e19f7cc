// Stand-in of the Velocity API (no registry serves it): only what this project calls.
package com.velocitypowered.api.event

interface EventManager {
    fun unregisterListeners(plugin: Any)
}

fun interface EventHandler<E> {
    fun executeAsync(event: E): EventTask?
}

fun interface EventTask {
    fun execute(continuation: Continuation)
}

interface Continuation {
    fun resume()
    fun resumeWithException(exception: Throwable)
}

@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe(val order: Short = 0)
