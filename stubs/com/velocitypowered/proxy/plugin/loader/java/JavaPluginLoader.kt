// Stand-in of the Velocity proxy's Java plugin loader (no registry serves Velocity): reads a jar's
// velocity-plugin.json, loads its main class in a class loader of its own and creates it through Guice.
package com.velocitypowered.proxy.plugin.loader.java

import com.google.gson.JsonParser
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Module
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.plugin.PluginDescription
import com.velocitypowered.api.plugin.annotation.DataDirectory
import com.velocitypowered.api.plugin.meta.PluginDependency
import com.velocitypowered.api.proxy.ProxyServer
import com.velocitypowered.proxy.plugin.loader.VelocityPluginContainer
import org.slf4j.LoggerFactory
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.Optional
import java.util.jar.JarFile

data class JavaPluginDescription(
    override val id: String,
    private val displayName: String?,
    private val pluginVersion: String?,
    private val path: Path?,
    override val dependencies: Collection<PluginDependency>,
    val main: String,
    val mainClass: Class<*>? = null
) : PluginDescription {
    override val name: Optional<String> get() = Optional.ofNullable(displayName)
    override val version: Optional<String> get() = Optional.ofNullable(pluginVersion)
    override val source: Optional<Path> get() = Optional.ofNullable(path)
}

/** Looks in its own jar before its parent. */
class PluginClassLoader(jar: URL, parent: ClassLoader) : URLClassLoader(arrayOf(jar), parent) {
    /**
     * Velocity's own plugin class loader asks its parent first and then other plugins' loaders;
     * this stub tries its jar first and never consults other plugins' loaders.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
    }
}

class JavaPluginLoader(private val server: ProxyServer, private val baseDirectory: Path) {

    fun loadCandidate(source: Path): PluginDescription = JarFile(source.toFile()).use { jar ->
        val entry = jar.getJarEntry("velocity-plugin.json") ?: error("$source has no velocity-plugin.json")
        val json = jar.getInputStream(entry).reader().use { JsonParser.parseReader(it).asJsonObject }
        fun str(key: String) = json.get(key)?.takeIf { !it.isJsonNull }?.asString
        val dependencies = json.getAsJsonArray("dependencies")?.map {
            val dep = it.asJsonObject
            PluginDependency(dep.get("id").asString, dep.get("optional")?.asBoolean == true)
        }.orEmpty()
        // The id is taken as written, with no format check, whereas Velocity rejects a plugin
        // whose id does not match its id pattern.
        JavaPluginDescription(str("id")!!, str("name"), str("version"), source, dependencies, str("main")!!)
    }

    fun createPluginFromCandidate(candidate: PluginDescription): PluginDescription {
        val desc = candidate as JavaPluginDescription
        val loader = PluginClassLoader(desc.source.get().toUri().toURL(), javaClass.classLoader)
        return desc.copy(mainClass = loader.loadClass(desc.main))
    }

    fun createModule(container: PluginContainer): Module = object : AbstractModule() {
        override fun configure() {
            val id = container.description.id
            bind(PluginContainer::class.java).toInstance(container)
            bind(PluginDescription::class.java).toInstance(container.description)
            bind(org.slf4j.Logger::class.java).toInstance(LoggerFactory.getLogger(id))
            bind(Path::class.java).annotatedWith(DataDirectory::class.java).toInstance(baseDirectory.resolve(id))
        }
    }

    fun createPlugin(container: PluginContainer, vararg modules: Module) {
        val mainClass = (container.description as JavaPluginDescription).mainClass!!
        (container as VelocityPluginContainer).instance = Optional.of(Guice.createInjector(*modules).getInstance(mainClass))
    }
}
