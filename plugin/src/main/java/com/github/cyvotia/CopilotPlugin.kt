/*
 * Facts about the plugin and the IDE it runs in: the plugin's id and version, and the editor's
 * name, product code and version, as the agent and telemetry report them.
 */
package com.github.cyvotia

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

object CopilotPlugin {
    @JvmField
    val COPILOT_ID: PluginId = PluginId.getId("com.github.cyvotia")

    private const val UNKNOWN_VERSION = "0.0.0"

    /** The plugin's version from its descriptor. */
    @JvmStatic
    fun getVersion(): String = PluginManagerCore.getPlugin(COPILOT_ID)?.version ?: UNKNOWN_VERSION

    /** The IDE's build number, e.g. "243.1.1". */
    @JvmStatic
    fun getEditorVersion(): String = ApplicationInfo.getInstance().build.asStringWithoutProductCode()

    /** The IDE's product code, e.g. "IC". */
    @JvmStatic
    fun getEditorProductCode(): String = ApplicationInfo.getInstance().build.productCode

    @JvmStatic
    fun getReadableEditorNameWithoutVersion(): String = ApplicationInfo.getInstance().versionName

    @JvmStatic
    fun getReadableEditorVersion(): String = ApplicationInfo.getInstance().fullVersion

    @JvmStatic
    fun getReadableEditorName(): String = "${getReadableEditorNameWithoutVersion()} ${getReadableEditorVersion()}"

    /** "JetBrains-IC/243.1.1" */
    @JvmStatic
    fun editorVersionString(): String = "JetBrains-${getEditorProductCode()}/${getEditorVersion()}"

    /** "cyvotia-intellij/1.2.3" */
    @JvmStatic
    fun pluginVersionString(): String = "cyvotia-intellij/${getVersion()}"

    /** True when the IDE runs the plugin's integration tests (system property `copilot.integrationTest`). */
    @JvmStatic
    fun isIntegrationTestRun(): Boolean = java.lang.Boolean.getBoolean("copilot.integrationTest")

    @JvmStatic
    fun isNightlyVersion(): Boolean = getVersion().contains("nightly", ignoreCase = true)

    @JvmStatic
    fun isLocalDevelopmentBuild(): Boolean = getVersion() == "42.0.0.0"

    @JvmStatic
    fun isNightlyBuild(): Boolean = isNightlyVersion()

    /** Completions work in every IDE of the platform, for open projects and for files outside a project. */
    @JvmStatic
    fun isSupportedIDE(project: Project?): Boolean =
        ApplicationManager.getApplication() != null && (project == null || !project.isDisposed)
}
