package melnovia.library.reflex

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** Reads declared fields and calls methods by name, searching up the class hierarchy. */
object Reflex {

    /** Throws NoSuchFieldException when no class up the hierarchy declares [name]. */
    @JvmStatic
    fun getProperty(target: Any, name: String): Any? {
        val field = hierarchy(target).firstNotNullOfOrNull { cls -> cls.declaredFields.firstOrNull { it.name == name } }
            ?: throw NoSuchFieldException("${target.javaClass.name}.$name")
        return field.also(Field::trySetAccessible).get(target)
    }

    @JvmStatic
    fun getPropertyOrNull(target: Any, name: String): Any? = runCatching { getProperty(target, name) }.getOrNull()

    /** Throws NoSuchMethodException when no method accepts [args]; a throw inside the method comes out as itself. */
    @JvmStatic
    fun invokeMethod(target: Any, name: String, vararg args: Any?): Any? {
        val method = findMethod(target, name, args)
            ?: throw NoSuchMethodException("${target.javaClass.name}.$name(${args.size} args)")
        return call(method, target, args)
    }

    /** Returns null when there is no such method. */
    @JvmStatic
    fun invokeMethodOrNull(target: Any, name: String, vararg args: Any?): Any? =
        findMethod(target, name, args)?.let { call(it, target, args) }

    private fun hierarchy(target: Any) = generateSequence<Class<*>>(target.javaClass) { it.superclass }

    private fun findMethod(target: Any, name: String, args: Array<out Any?>): Method? =
        hierarchy(target).flatMap { it.declaredMethods.asSequence() }.firstOrNull { m ->
            m.name == name && m.parameterCount == args.size &&
                m.parameterTypes.indices.all { args[it] == null || m.parameterTypes[it].isInstance(args[it]) }
        }

    private fun call(method: Method, target: Any, args: Array<out Any?>): Any? {
        method.trySetAccessible()
        try {
            return method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
