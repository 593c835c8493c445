/*
 * Drives the bring-your-own-key flow from a model picker placed in its own frame. Choosing the
 * picker's action item opens Manage Models, where the test adds an Azure model, deletes it and
 * saves a Groq key, checking BYOKModelService or the dialog after each step. All the steps share
 * one dialog: the provider table is found as the JBTable with three columns, and the models table
 * as the one backed by a BYOKTableModel. Clicks that open dialogs are queued with invokeLater, so
 * the test thread stays free for waitForDialog or answerDialog.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.input.byok.BYOKTableModel
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.model.BYOKModelService
import com.github.cyvotia.model.ModelPickerFactory
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.component.ModelItem
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.ui.table.JBTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JTextField

/** Bring-your-own-key models: "Manage Models..." in the model picker opens the dialog, where a model added for a provider is saved in the agent and offered by the picker, a deleted one stays deleted, and a saved key shows its provider's models. */
class ByokModelsTest {
    @Test
    fun `a model added in Manage Models is saved and offered by the model picker`() {
        val project = TestHost.openProject("byok-project")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        // The picker is made only after BYOK is reported enabled.
        TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.isBYOKEnabled() }
        val frame = TestHost.onEdt { JFrame("picker") }
        try {
            // The picker is added to a visible frame, which the finally block disposes.
            val picker = TestHost.onEdt { project.service<ModelPickerFactory>().createModelPicker(ModelScope.ChatPanel).also { frame.add(it); frame.pack(); frame.isVisible = true } }
            fun items() = TestHost.onEdt { (0 until picker.itemCount).map { picker.getItemAt(it) } }
            // The single ModelItem.Action item is taken as the Manage Models link, and making it
            // the selected item counts as choosing it.
            TestHost.waitFor("the Manage Models link in the picker") { items().any { it is ModelItem.Action } }
            val link = items().filterIsInstance<ModelItem.Action>().single()
            ApplicationManager.getApplication().invokeLater { picker.selectedItem = link }
            val manage = TestHost.waitForDialog("Manage Models")

            // The pointer over a provider, then out of the list: the list keeps its columns (icons, names and counts).
            TestHost.onEdt {
                // The column 1 object is compared by identity after a pointer move over row 0 and
                // an exit from the table. If the hover had rebuilt the column model, this would be
                // a different object.
                val providers = TestHost.components(manage).filterIsInstance<JBTable>().first { it.columnCount == 3 }
                val gear = providers.columnModel.getColumn(1)
                val cell = providers.getCellRect(0, 0, true)
                providers.dispatchEvent(MouseEvent(providers, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, cell.centerX.toInt(), cell.centerY.toInt(), 0, false))
                providers.dispatchEvent(MouseEvent(providers, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false))
                assertSame(gear, providers.columnModel.getColumn(1), "the provider list keeps its columns")
            }

            TestHost.onEdt {
                val providers = TestHost.components(manage).filterIsInstance<JBTable>().first { it.columnCount == 3 }
                // Rows are matched on column 0, which holds the provider name.
                val azure = (0 until providers.rowCount).first { providers.model.getValueAt(it, 0) == "Azure" }
                providers.setRowSelectionInterval(azure, azure)
            }
            ApplicationManager.getApplication().invokeLater {
                TestHost.components(manage).filterIsInstance<ActionButton>().first { it.isShowing && it.presentation.text == "Add Models" }.click()
            }
            val add = TestHost.waitForDialog("Add Model - Azure")
            TestHost.onEdt {
                val fields = TestHost.components(add).filterIsInstance<JTextField>()
                // The plain text fields are filled in layout order: model id, deployment URL, then
                // display name. The checks below read these back as modelId, deploymentUrl and
                // modelName.
                fields.filter { it !is JPasswordField }.let { it[0].text = "team-model"; it[1].text = "https://models.example.com/team"; it[2].text = "Team Model" }
                fields.filterIsInstance<JPasswordField>().single().text = "secret"
                TestHost.components(add).filterIsInstance<AbstractButton>().first { it.text == "Save" }.doClick()
            }

            TestHost.waitFor("the model saved in the agent") {
                // The model counts as saved only when the agent's unscoped list has it under
                // Azure, registered and marked custom.
                service<BYOKModelService>().models.unscoped.value.any { it.providerName == "Azure" && it.modelId == "team-model" && it.isRegistered && it.isCustomModel }
            }
            TestHost.waitFor("the model offered by the picker") { items().filterIsInstance<ModelItem.Model>().any { it.model.modelName == "Team Model" } }
            assertEquals("https://models.example.com/team", service<BYOKModelService>().models.unscoped.value.first { it.modelId == "team-model" }.deploymentUrl)

            // unchecked (a save queued for OK), then deleted with the row's X: OK must not bring it back
            val models = TestHost.onEdt { TestHost.components(manage).filterIsInstance<JBTable>().first { it.model is BYOKTableModel } }
            // The search starts at row 1, so row 0 is never matched.
            fun row() = TestHost.onEdt { (1 until models.rowCount).firstOrNull { (models.model as BYOKTableModel).getModelAt(it).modelId == "team-model" } }
            TestHost.waitFor("the model in the models table") { row() != null }
            // Column 0 holds the checkbox, and setValueAt with false unchecks the model there.
            TestHost.onEdt { models.setValueAt(false, row()!!, 0) }
            // The click goes to the centre of the row's column 1 cell, which holds its X.
            val x = TestHost.onEdt { models.getCellRect(row()!!, 1, true) }
            ApplicationManager.getApplication().invokeLater { models.dispatchEvent(MouseEvent(models, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x.centerX.toInt(), x.centerY.toInt(), 1, false)) }
            // Deleting asks for confirmation first, and the test answers Yes.
            TestHost.answerDialog("delete the model 'team-model'", "Yes")
            TestHost.waitFor("the model deleted in the agent") { service<BYOKModelService>().models.unscoped.value.none { it.modelId == "team-model" } }

            // a key saved from Add Models of a provider without one shows that provider's models, not "Loading models..."
            TestHost.onEdt {
                val providers = TestHost.components(manage).filterIsInstance<JBTable>().first { it.columnCount == 3 }
                val groq = (0 until providers.rowCount).first { providers.model.getValueAt(it, 0) == "Groq" }
                providers.setRowSelectionInterval(groq, groq)
            }
            ApplicationManager.getApplication().invokeLater {
                TestHost.components(manage).filterIsInstance<ActionButton>().first { it.isShowing && it.presentation.text == "Add Models" }.click()
            }
            // For a provider with no key, Add Models opens the key dialog instead of Add Model.
            val key = TestHost.waitForDialog("Manage API Key - Groq")
            TestHost.onEdt {
                TestHost.components(key).filterIsInstance<JPasswordField>().single().text = "gsk-test"
                TestHost.components(key).filterIsInstance<AbstractButton>().first { it.text == "Save" }.doClick()
            }
            TestHost.waitFor("the models pane past loading") {
                // Once the key is saved, the pane should reach its empty message; if it stays on
                // the loading text, this wait times out.
                TestHost.onEdt { TestHost.components(manage).filterIsInstance<JLabel>().any { it.isShowing && it.text == "No models available for this provider" } }
            }
            // OK runs after the unchecked model's queued save, and the assertion below checks that
            // the deleted model is still absent afterwards.
            TestHost.onEdt { TestHost.components(manage).filterIsInstance<AbstractButton>().first { it.text == "OK" }.doClick() }
            TestHost.waitFor("the dialog closed") { TestHost.onEdt { !manage.isShowing } }
            assertTrue(service<BYOKModelService>().models.unscoped.value.none { it.modelId == "team-model" })
        } finally {
            // Every showing JDialog is disposed along with the frame, so a failed step leaves no
            // dialog open.
            TestHost.onEdt { Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }.forEach { it.dispose() }; frame.dispose() }
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
