// Stand-in for the IntelliJ Platform's PropertiesComponent: a plain host implementation, not the real platform.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.io.File
import java.util.Properties

/** Application-wide string key/value store, saved to `options/properties.properties` under the config folder. */
open class PropertiesComponent protected constructor(private val file: File?) {
    private val props = Properties()

    init {
        if (file != null && file.isFile) try { file.inputStream().use { props.load(it) } } catch (_: Exception) {}
    }

    @Synchronized fun getValue(name: String): String? = props.getProperty(name)
    fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue
    fun isValueSet(name: String): Boolean = getValue(name) != null
    fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = getValue(name)?.toBoolean() ?: defaultValue
    fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue

    @Synchronized fun setValue(name: String, value: String?) {
        if (value == null) props.remove(name) else props.setProperty(name, value)
        save()
    }
    fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
    fun setValue(name: String, value: Int, defaultValue: Int) = if (value == defaultValue) unsetValue(name) else setValue(name, value.toString())
    fun unsetValue(name: String) = setValue(name, null)

    private fun save() {
        val f = file ?: return
        try {
            f.parentFile?.mkdirs()
            f.outputStream().use { props.store(it, null) }
        } catch (_: Exception) {}
    }

    companion object {
        private val app: PropertiesComponent by lazy {
            PropertiesComponent(File(PathManager.getOptionsPath(), "properties.properties"))
        }
        /**
         * Only this application-wide store exists here; the platform also offers a per-project
         * store through getInstance(project).
         */
        @JvmStatic fun getInstance(): PropertiesComponent = app
    }
}
