package melnovia.common.runtime

import java.util.concurrent.ConcurrentHashMap

/**
 * A plugin's platform-independent state: its id, the native plugin object and typed values.
 * Thread-safe. [close] drops the native plugin and every stored value.
 */
class PluginContext(val pluginId: String, nativePlugin: Any?) {

    private val values = ConcurrentHashMap<ContextKey<*>, Any>()

    @Volatile var nativePlugin: Any? = nativePlugin
        private set

    @Volatile var isClosed: Boolean = false
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: ContextKey<T>): T? = values[key] as T?

    fun <T : Any> put(key: ContextKey<T>, value: T) {
        values[key] = value
    }

    fun <T : Any> putIfAbsent(key: ContextKey<T>, value: T) {
        values.putIfAbsent(key, value)
    }

    fun close() {
        isClosed = true
        nativePlugin = null
        values.clear()
    }
}
