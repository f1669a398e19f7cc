package melnovia.common.runtime

/** Typed key of a value stored in a [PluginContext]; a key is equal only to itself. */
class ContextKey<T : Any> private constructor(val name: String) {

    companion object {
        @JvmStatic
        fun <T : Any> of(name: String): ContextKey<T> = ContextKey(name)
    }
}
