// Stand-in for the IntelliJ Platform's ShowSettingsUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.options

import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project

/** Opens the settings dialog (the plugin's configurables), selecting a page by class, id or display name. */
open class ShowSettingsUtil {
    fun showSettingsDialog(project: Project?, nameToSelect: String) {
        SettingsDialog.show(project) { c -> SettingsDialog.idOf(c) == nameToSelect || c.getDisplayName() == nameToSelect }
    }

    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) {
        SettingsDialog.show(project) { c -> configurableClass.isInstance(c) }
    }

    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: ((T) -> Unit)?) {
        SettingsDialog.show(project) { c ->
            if (configurableClass.isInstance(c)) { additionalConfiguration?.invoke(configurableClass.cast(c)); true } else false
        }
    }

    fun showSettingsDialog(project: Project?, predicate: (Configurable) -> Boolean, additionalConfiguration: ((Configurable) -> Unit)?) {
        SettingsDialog.show(project) { c -> if (predicate(c)) { additionalConfiguration?.invoke(c); true } else false }
    }

    fun editConfigurable(project: Project?, configurable: Configurable): Boolean = SettingsDialog.showSingle(project, configurable)

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance
    }
}
