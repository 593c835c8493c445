package com.github.cyvotia

import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.IdeHost
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton
import javax.swing.JCheckBox

/** The settings pages: the root page's links open the sub-pages, whose controls are saved by OK. */
class SettingsTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("settings-project")
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)

        fun openSettings(): SettingsDialog {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, "com.github.cyvotia.settings.ApplicationConfigurable")
            var dialog: SettingsDialog? = null
            TestHost.waitFor("the settings dialog") { dialog = TestHost.onEdt { SettingsDialog.findInstanceFromFocus() }; dialog != null }
            return dialog!!
        }

        inline fun <reified T : AbstractButton> button(dialog: SettingsDialog, text: String): T {
            var found: T? = null
            TestHost.waitFor("a '$text' control") {
                found = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<T>().firstOrNull { it.text == text && it.isShowing } }
                found != null
            }
            return found!!
        }
    }

    @Test
    fun `the General link opens the General page, and OK saves its telemetry checkbox`() {
        val before = CopilotApplicationSettings.settings().enableTelemetry
        val dialog = openSettings()
        val general = button<AbstractButton>(dialog, "General")
        TestHost.onEdt { general.doClick() }
        val checkBox = button<JCheckBox>(dialog, "Send usage data")
        assertEquals(before, checkBox.isSelected)
        TestHost.onEdt { checkBox.doClick() }
        assertEquals(before, CopilotApplicationSettings.settings().enableTelemetry, "saved only on OK")
        val ok = button<AbstractButton>(dialog, "OK")
        TestHost.onEdt { ok.doClick() }
        TestHost.waitFor("the dialog to close") { TestHost.onEdt { !dialog.isShowing } }
        assertEquals(!before, CopilotApplicationSettings.settings().enableTelemetry)
    }
}
