// Stand-in for the IntelliJ Platform's PathManager: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Config, system and log folders of the host. System properties `idea.config.path`, `idea.system.path`,
 * `idea.log.path` and `idea.plugins.path` override them; otherwise they live under `idea.home.path`
 * (default `~/.cyvotia-host`).
 */
object PathManager {
    const val PROPERTY_CONFIG_PATH = "idea.config.path"
    const val PROPERTY_SYSTEM_PATH = "idea.system.path"
    const val PROPERTY_LOG_PATH = "idea.log.path"
    const val PROPERTY_HOME_PATH = "idea.home.path"
    const val PROPERTY_PLUGINS_PATH = "idea.plugins.path"

    /**
     * Without the property, home falls back to a folder in the user's home directory, whereas the
     * platform finds its installation from where its classes were loaded.
     */
    private fun base(): String = System.getProperty(PROPERTY_HOME_PATH)
        ?: (System.getProperty("user.home") + File.separator + ".cyvotia-host")

    private fun prop(name: String, default: () -> String): String {
        val p = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default()
        return File(p).absolutePath
    }

    @JvmStatic fun getHomePath(): String = File(base()).absolutePath
    @JvmStatic fun getConfigPath(): String = prop(PROPERTY_CONFIG_PATH) { base() + File.separator + "config" }
    @JvmStatic fun getSystemPath(): String = prop(PROPERTY_SYSTEM_PATH) { base() + File.separator + "system" }
    @JvmStatic fun getLogPath(): String = prop(PROPERTY_LOG_PATH) { getSystemPath() + File.separator + "log" }
    @JvmStatic fun getPluginsPath(): String = prop(PROPERTY_PLUGINS_PATH) { getConfigPath() + File.separator + "plugins" }
    @JvmStatic fun getOptionsPath(): String = getConfigPath() + File.separator + "options"
    @JvmStatic fun getTempPath(): String = getSystemPath() + File.separator + "tmp"
    @JvmStatic fun getBinPath(): String = getHomePath() + File.separator + "bin"

    @JvmStatic fun getConfigDir(): Path = Paths.get(getConfigPath())
    @JvmStatic fun getSystemDir(): Path = Paths.get(getSystemPath())
    @JvmStatic fun getLogDir(): Path = Paths.get(getLogPath())
    @JvmStatic fun getPluginsDir(): Path = Paths.get(getPluginsPath())
    @JvmStatic fun getOptionsDir(): Path = Paths.get(getOptionsPath())
}
