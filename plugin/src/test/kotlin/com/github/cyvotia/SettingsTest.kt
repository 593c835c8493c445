/*
 * Drives the plugin's settings pages the way a user would. It opens File > Settings…, selects the
 * Assistant page, clicks a link button to a sub-page, changes a control and presses OK, then
 * checks the saved application settings and, where the agent is told, a line in the log. The
 * companion holds one project opened with a window, plus lookup helpers that OnboardingTest also
 * uses. Each lookup polls with waitFor and reads Swing on the EDT through onEdt, because pages
 * build their controls as they are shown. Several tests flip a setting relative to its current
 * value, so they pass whichever state earlier tests left.
 */
package com.github.cyvotia

import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.completions.CompletionsConfigurable
import com.github.cyvotia.update.CopilotPluginUpdater
import com.intellij.notification.impl.NotificationsManagerImpl
import com.github.cyvotia.settings.UpdateChannel
import com.github.cyvotia.settings.language.LanguageTable
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.ui.ColorPanel
import com.intellij.ui.components.fields.IntegerField
import java.awt.Color
import java.awt.event.KeyEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.KeyStroke

/** The settings pages (File > Settings…): the root page's links open the sub-pages, whose controls are saved by OK. */
class SettingsTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("settings-project", showWindow = true)
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)

        /** File > Settings…, then the assistant's page in the list of pages. */
        fun openSettings(): SettingsDialog {
            // The item text uses the single ellipsis character, so it must match exactly.
            TestHost.chooseMenuItem(TestHost.mainMenu(project, "File"), "Settings…")
            val dialog = shownSettingsDialog()
            TestHost.onEdt {
                val pages = TestHost.components(dialog.contentPane).filterIsInstance<JList<*>>().first()
                // The page is found by display name, not by index; first throws if no page is
                // named Assistant.
                pages.selectedIndex = (0 until pages.model.size).first { (pages.model.getElementAt(it) as Configurable).getDisplayName() == "Assistant" }
            }
            return dialog
        }

        /**
         * findInstanceFromFocus locates the dialog through the focused component, so it returns
         * null until the dialog has focus, and the wait retries until then.
         */
        fun shownSettingsDialog(): SettingsDialog {
            var dialog: SettingsDialog? = null
            TestHost.waitFor("the settings dialog") { dialog = TestHost.onEdt { SettingsDialog.findInstanceFromFocus() }; dialog != null }
            return dialog!!
        }

        /**
         * The reified type lets filterIsInstance keep one button subtype, such as JCheckBox. Text
         * and isShowing must both match, so a hidden control with the same text on another page is
         * skipped.
         */
        inline fun <reified T : AbstractButton> button(dialog: SettingsDialog, text: String): T {
            var found: T? = null
            TestHost.waitFor("a '$text' control") {
                found = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<T>().firstOrNull { it.text == text && it.isShowing } }
                found != null
            }
            return found!!
        }

        /** The shown component that the label [text] is for. */
        inline fun <reified T : Any> labelled(dialog: SettingsDialog, text: String): T {
            var found: T? = null
            TestHost.waitFor("a field labelled '$text'") {
                found = TestHost.onEdt {
                    TestHost.components(dialog.contentPane).filterIsInstance<JLabel>().firstOrNull { it.text == text && it.isShowing }?.labelFor as? T
                }
                found != null
            }
            return found!!
        }

        /**
         * The method returns only after the dialog has closed, so callers read settings after the
         * values are applied.
         */
        fun pressOk(dialog: SettingsDialog) {
            val ok = button<AbstractButton>(dialog, "OK")
            TestHost.onEdt { ok.doClick() }
            TestHost.waitFor("the dialog to close") { TestHost.onEdt { !dialog.isShowing } }
        }
    }

    @Test
    fun `the General link opens the General page, and OK saves its telemetry checkbox and sends it to the agent`() {
        val before = CopilotApplicationSettings.settings().enableTelemetry
        // The log length before the change is kept; only text after this offset is searched, so an
        // earlier note of the same setting cannot satisfy the wait.
        val logged = TestHost.logText().length
        val dialog = openSettings()
        val general = button<AbstractButton>(dialog, "General")
        TestHost.onEdt { general.doClick() }
        val checkBox = button<JCheckBox>(dialog, "Send usage data")
        assertEquals(before, checkBox.isSelected)
        TestHost.onEdt { checkBox.doClick() }
        // The box is toggled, but the settings still hold the old value, which shows the page does
        // not write through before OK.
        assertEquals(before, CopilotApplicationSettings.settings().enableTelemetry, "saved only on OK")
        val ok = button<AbstractButton>(dialog, "OK")
        TestHost.onEdt { ok.doClick() }
        TestHost.waitFor("the dialog to close") { TestHost.onEdt { !dialog.isShowing } }
        assertEquals(!before, CopilotApplicationSettings.settings().enableTelemetry)
        // If telemetry was on, the new level is "off"; otherwise it is "all".
        val level = if (before) "off" else "all"
        TestHost.waitFor("the agent's note of the new setting") { TestHost.logText().substring(logged).contains("telemetry.telemetryLevel=$level") }
    }

    @Test
    fun `OK on the Network page saves the Kerberos principal and sends it to the agent`() {
        // nanoTime makes the principal unique per run, so a log line left by an earlier run cannot
        // match the whole-log search below.
        val principal = "HTTP/proxy-${System.nanoTime()}@EXAMPLE.TEST"
        val dialog = openSettings()
        val network = button<AbstractButton>(dialog, "Network")
        TestHost.onEdt { network.doClick() }
        val field = labelled<JTextField>(dialog, "Kerberos service principal:")
        // The empty field is wide enough to type into.
        assertTrue(TestHost.onEdt { field.width >= field.getFontMetrics(field.font).charWidth('m') * 10 }, "field width")
        TestHost.onEdt { field.text = principal }
        pressOk(dialog)
        assertEquals(principal, CopilotApplicationSettings.settings().kerberosServicePrincipal)
        TestHost.waitFor("the agent's note of the new setting") { TestHost.logText().contains("http.proxyKerberosServicePrincipal=$principal") }
    }

    @Test
    fun `OK on the General page saves the chosen update channel, shows it again, and the update check follows it`() {
        val dialog = openSettings()
        val general = button<AbstractButton>(dialog, "General")
        TestHost.onEdt { general.doClick() }
        // The channel list is recognised by its selected item being an UpdateChannel, not by a
        // label.
        fun channelBox(d: SettingsDialog): JComboBox<*> {
            var box: JComboBox<*>? = null
            TestHost.waitFor("the update channel list") {
                box = TestHost.onEdt { TestHost.components(d.contentPane).filterIsInstance<JComboBox<*>>().firstOrNull { it.isShowing && it.selectedItem is UpdateChannel } }
                box != null
            }
            return box!!
        }
        val box = channelBox(dialog)
        // Picks the other channel: Nightly becomes Stable and anything else becomes Nightly, so
        // the save is always a change.
        val chosen = if (box.selectedItem == UpdateChannel.Nightly) UpdateChannel.Stable else UpdateChannel.Nightly
        TestHost.onEdt { box.selectedItem = chosen }
        pressOk(dialog)
        assertEquals(chosen, CopilotApplicationSettings.settings().updateChannel)

        // Reopening the dialog builds the page again, so the selection it shows comes from the
        // saved settings.
        val again = openSettings()
        val generalAgain = button<AbstractButton>(again, "General")
        TestHost.onEdt { generalAgain.doClick() }
        assertEquals(chosen, channelBox(again).selectedItem)
        pressOk(again)

        // The update check, as the startup activity queues it, follows the chosen channel.
        val id = CopilotPlugin.COPILOT_ID.idString
        // The local update list offers two versions for the plugin's id: 99.0 and 99.1-nightly.
        val list = Files.createTempFile("updates", ".xml")
        Files.writeString(list, "<plugins><plugin id=\"$id\" version=\"99.0\"/><plugin id=\"$id\" version=\"99.1-nightly\"/></plugins>")
        // The updater's URL property is set to this file's path, so the queued check reads this
        // list.
        System.setProperty(CopilotPluginUpdater.UPDATES_URL_PROPERTY, list.toString())
        CopilotPluginUpdater.CheckUpdatesTask(project).queue()
        // Stable should be offered 99.0 and Nightly 99.1-nightly; the notification text must start
        // with "Version <that> is available".
        val offered = if (chosen == UpdateChannel.Nightly) "99.1-nightly" else "99.0"
        TestHost.waitFor("the update notification") { NotificationsManagerImpl.all.any { it.content.startsWith("Version $offered is available") } }
    }

    @Test
    fun `OK on the Chat page saves tool auto-approve and sends it to the agent, the agent's default edit rules read-only, integer fields wide enough`() {
        TestHost.signInIfNeeded(project)
        val before = CopilotApplicationSettings.settings().toolConfirmAutoApprove
        val dialog = openSettings()
        val chat = button<AbstractButton>(dialog, "Chat")
        TestHost.onEdt { chat.doClick() }
        // its integer fields are wide enough for their values ("Auto-accept Delay" takes up to 100)
        TestHost.onEdt {
            val fields = TestHost.components(dialog.contentPane).filterIsInstance<IntegerField>().filter { it.isShowing }
            assertTrue(fields.isNotEmpty(), "the page's integer fields")
            for (field in fields) {
                // The required width is the pixel width of "100" in the field's font plus its left
                // and right insets.
                val needed = field.getFontMetrics(field.font).stringWidth("100") + field.insets.left + field.insets.right
                assertTrue(field.width >= needed, "an integer field ${field.width} pixels wide")
            }
        }
        val autoApprove = button<JCheckBox>(dialog, "Auto-approve")
        TestHost.onEdt { autoApprove.doClick() }

        var edits: JTable? = null
        TestHost.waitFor("the edit auto-approve rules") {
            // The rules table is told apart from other tables by having exactly three columns.
            edits = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<JTable>().firstOrNull { it.isShowing && it.columnCount == 3 } }
            edits != null
        }
        TestHost.onEdt {
            val table = edits!!
            val rows = (0 until table.rowCount).map { table.getValueAt(it, 0) }
            // Column 0 holds the path patterns; indexOf gives -1 when the pattern is absent, and
            // the next assert then lists every row.
            val ideaRule = rows.indexOf("**/.idea/**/*")
            assertTrue(ideaRule >= 0, "rules shown: $rows")
            assertFalse(table.isCellEditable(ideaRule, 1), "the agent's default rule is read-only")
        }

        pressOk(dialog)
        assertEquals(!before, CopilotApplicationSettings.settings().toolConfirmAutoApprove)
        // The expected value is the toggled one, printed as true or false.
        TestHost.waitFor("the agent's note of the new setting") { TestHost.logText().contains("github.copilot.agent.toolConfirmAutoApprove=${!before}") }
    }

    @Test
    fun `OK on the Completions page saves the completion model and a language turned off, sends both to the agent, and keeps a custom suggestion colour, which suggestions are drawn in, after a restart`() {
        TestHost.signInIfNeeded(project)
        val logged = TestHost.logText().length
        val dialog = openSettings()
        val completions = button<AbstractButton>(dialog, "Completions")
        TestHost.onEdt { completions.doClick() }
        var box: JComboBox<*>? = null
        TestHost.waitFor("the completion model list") {
            box = TestHost.onEdt {
                TestHost.components(dialog.contentPane).filterIsInstance<JComboBox<*>>()
                    .firstOrNull { b -> b.isShowing && (0 until b.itemCount).any { b.getItemAt(it) == "Stand-in Completions" } }
            }
            box != null
        }
        // Chooses the model that is not currently selected, together with its expected id, so the
        // saved value always changes.
        val (name, id) = if (box!!.selectedItem == "Stand-in Completions") "Stand-in Mini" to "stand-in-mini" else "Stand-in Completions" to "stand-in-completions"
        TestHost.onEdt { box!!.selectedItem = name }
        val language = TestHost.onEdt {
            // single requires exactly one LanguageTable on the page; the first ticked checkbox in
            // it is the language that gets turned off.
            TestHost.components(dialog.contentPane).filterIsInstance<LanguageTable>().single().let { table ->
                TestHost.components(table).filterIsInstance<JCheckBox>().first { it.isSelected }
            }
        }
        TestHost.onEdt { language.doClick() }
        // a custom suggestion colour typed into the colour field, as its hex text
        val customColor = button<JCheckBox>(dialog, CompletionsConfigurable.Text.COLOR_FOR_COMPLETIONS_LABEL)
        // The box is clicked only when unticked, because clicking a ticked box would untick it.
        TestHost.onEdt { if (!customColor.isSelected) customColor.doClick() }
        // The colour panel holds exactly one text field, which carries the hex text.
        val hex = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<ColorPanel>().single { it.isShowing } }
            .let { panel -> TestHost.onEdt { TestHost.components(panel).filterIsInstance<JTextField>().single() } }
        // postActionEvent fires the field's action listeners as Enter would, so the panel takes up
        // the typed value.
        TestHost.onEdt { hex.text = "8040C0"; hex.postActionEvent() }
        pressOk(dialog)

        val settings = CopilotApplicationSettings.settings()
        assertEquals(id, settings.selectedCompletionModel)
        // The language is matched by the checkbox text against the language names; its id is what
        // the agent's note carries.
        val off = settings.getLanguageAllowList().languages.single { it.name == language.text }
        assertFalse(off.isAllowed, "${off.name} turned off")
        TestHost.waitFor("the agent's note of the new settings") {
            TestHost.logText().substring(logged).let { it.contains("selectedCompletionModel=$id") && it.contains("languageId=${off.id}") }
        }
        // The language is turned back on, so later tests see the full allow list.
        settings.setLanguageAllowList(settings.getLanguageAllowList().enableLanguage(off.id))
        // after a restart (the settings saved, then loaded into a new settings service) the colour is still there
        val app = ApplicationManager.getApplication() as ApplicationImpl
        // saveAll writes the settings out; a fresh settings service then gets its state loaded by
        // initComponent, as a restart would.
        app.saveAll()
        val restarted = CopilotApplicationSettings().also { app.stateStore.initComponent(it) }
        assertEquals(Color(0x8040C0), restarted.getState().inlayTextColor)
        // a suggestion shown on typing in the editor is drawn in that colour
        val editor = TestHost.openInEditor(project, Files.writeString(java.nio.file.Path.of(project.basePath!!, "colour.py"), "x = 1\n")) {
            // The caret moves to the end, and a typed 'x' there starts a suggestion.
            it.caretModel.moveToOffset(it.document.textLength)
            it.contentComponent.dispatchEvent(KeyEvent(it.contentComponent, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'))
        }
        TestHost.waitFor("the suggestion drawn in the custom colour") { Color(0x8040C0) in TestHost.ghostTextColors(editor) }
        // The custom colour is cleared once the check has passed.
        settings.inlayTextColor = null
    }

    @Test
    fun `the Keymap link opens the page listing the plugin's actions with their shortcuts`() {
        // Alt+Shift+Backslash is bound to the request-completions action in the active keymap, so
        // the table should show that shortcut's text.
        val shortcut = KeyboardShortcut(KeyStroke.getKeyStroke("alt shift BACK_SLASH"), null)
        KeymapManager.getInstance().activeKeymap.addShortcut("copilot.requestCompletions", shortcut)
        val dialog = openSettings()
        val keymap = button<AbstractButton>(dialog, "Keymap")
        TestHost.onEdt { keymap.doClick() }
        var table: JTable? = null
        TestHost.waitFor("the actions table") {
            table = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<JTable>().firstOrNull { it.isShowing && it.getColumnName(1) == "Shortcut" } }
            table != null
        }
        // Maps each action name in column 0 to its shortcut text in column 1.
        val rows = TestHost.onEdt { (0 until table!!.rowCount).associate { table!!.getValueAt(it, 0) to table!!.getValueAt(it, 1) } }
        assertEquals(KeymapUtil.getShortcutText(shortcut), rows["Show Completions"])
        // An action with no shortcut shows empty text rather than a missing row.
        assertEquals("", rows["Sign In..."])
        pressOk(dialog)
    }
}
