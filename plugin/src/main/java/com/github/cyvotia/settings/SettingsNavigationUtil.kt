package com.github.cyvotia.settings

import com.intellij.ide.DataManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * Utility for navigating to different settings pages programmatically.
 */
object SettingsNavigationUtil {
    /**
     * Opens a specific settings page by finding the configurable of the given type and selecting it.
     *
     * @param component          The UI component whose [com.intellij.openapi.actionSystem.DataContext] holds
     *                           the active [Settings] instance.
     * @param configurableToOpen The settings page to open
     * @param <T>                The type of configurable to open
     */
    fun <T : Configurable> openSettingsPage(
        component: JComponent?,
        configurableToOpen: Class<T>,
    ) {
        // Works only inside an open settings dialog. A null component, no Settings in the data
        // context or no matching configurable all return without doing anything.
        if (component == null) {
            return
        }
        val dataContext =
            DataManager.getInstance().getDataContext(component)
        val settings =
            Settings.KEY.getData(dataContext)
                ?: return
        val configurable =
            settings.find(configurableToOpen)
                ?: return
        // Switches the page of the dialog that is already open rather than opening a new one.
        settings.select(configurable)
    }

    /**
     * Opens the settings page for the [com.intellij.openapi.options.Configurable] with the given [configurableId].
     */
    fun openSettingsPage(
        component: JComponent?,
        configurableId: String,
    ) {
        if (component == null) return
        val dataContext =
            DataManager.getInstance().getDataContext(component)
        val settings =
            Settings.KEY.getData(dataContext)
                ?: return
        val configurable =
            settings.find(configurableId)
                ?: return
        settings.select(configurable)
    }

    /**
     * Opens the IDE settings dialog at the configurable with the given id.
     *
     * @param project        The IDE project
     * @param configurableId The setting id
     * @see [SettingsConfigurableIds]
     */
    fun showSettingsById(project: Project, configurableId: String) {
        // Checked again on the EDT because the project can be disposed between scheduling and
        // running.
        if (project.isDisposed) {
            return
        }
        runInEdt {
            if (project.isDisposed) {
                return@runInEdt
            }
            // Only a SearchableConfigurable whose id equals configurableId matches; configurables
            // that are not searchable never match.
            ShowSettingsUtil.getInstance()
                .showSettingsDialog( // NOSONAR
                    project,
                    { (it as? SearchableConfigurable)?.getId() == configurableId },
                    null,
                )
        }
    }
}
