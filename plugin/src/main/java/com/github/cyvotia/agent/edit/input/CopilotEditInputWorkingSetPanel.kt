/*
 * Builds the edit input's working-set panel from the abstract working-set parts, all driven by one
 * CopilotEditInputWorkingSetViewModel. The header and every file row read and change state through
 * that view model. The header's toolbar is rebuilt on each update, so Keep All and Undo All show
 * only while the view model reports pending updates. Collapsing the header hides both the item
 * list and the scroll pane.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetPanel
import com.github.cyvotia.agent.ui.AbstractWorkingSetHeaderPanel
import com.github.cyvotia.agent.ui.AbstractWorkingSetItemListPanel
import com.github.cyvotia.agent.ui.AbstractWorkingSetItemPanel
import com.github.cyvotia.agent.workingSet.WorkingSetPopupController
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import javax.swing.JButton

/**
 * Working set panel of the edit input: a header with the file count, "Add Files..." (the file search popup) and, while
 * answers propose changes, "Keep All" / "Undo All"; below it one row per file with its diff, Keep, Undo and Remove.
 */
class CopilotEditInputWorkingSetPanel(editSessionController: EditSessionController) :
    AbstractCopilotWorkingSetPanel(editSessionController.project) {

    /**
     * This is declared before headerPanel and itemListPanel, whose initializers pass it on. Kotlin
     * runs property initializers in declaration order.
     */
    override val workingSetViewModel = CopilotEditInputWorkingSetViewModel(project)

    private val addFilesButton = JButton("Add Files...").apply {
        putClientProperty("ActionToolbar.smallVariant", true)
        addActionListener {
            // The working-set files are handed over as a lambda. Each read therefore sees the
            // working set as it is at that moment, not as it was when the button was clicked.
            WorkingSetPopupController(project, { workingSetViewModel.workingSetFiles }).show(this@CopilotEditInputWorkingSetPanel)
        }
    }

    override val headerPanel: AbstractWorkingSetHeaderPanel = object : AbstractWorkingSetHeaderPanel(workingSetViewModel) {
        override val acceptAllButton = JButton("Keep All").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            putClientProperty("ActionToolbar.smallVariant", true)
            addActionListener { workingSetViewModel.acceptAllChanges() }
        }

        override val discardAllButton = JButton("Undo All").apply {
            putClientProperty("ActionToolbar.smallVariant", true)
            addActionListener { workingSetViewModel.discardAllChanges() }
        }

        // The label and toolbar are filled once here, so the header shows the count and buttons
        // before any working-set event arrives.
        init {
            subscribeToWorkingSetEvents()
            initializeUI()
            updateLabel()
            updateToolbar()
        }

        override fun updateLabel() {
            // For example, a count of 1 gives "Working set (1 file)", while 0 or 3 gives "Working
            // set (0 files)" or "Working set (3 files)".
            label.text = "Working set ($workingSetCount ${if (workingSetCount == 1) "file" else "files"})"
        }

        override fun updateToolbar() {
            // Clearing first re-adds the buttons in a fixed order, with Keep All and Undo All
            // ahead of Add Files. It also drops the pair once no updates are pending.
            toolbarPanel.removeAll()
            if (workingSetViewModel.hasPendingUpdates) {
                toolbarPanel.add(acceptAllButton)
                toolbarPanel.add(discardAllButton)
            }
            toolbarPanel.add(addFilesButton)
            // The minimum size is pinned to the preferred size, so a narrow header cannot squeeze
            // the toolbar below the width of its buttons.
            toolbarPanel.minimumSize = toolbarPanel.preferredSize
            revalidate()
            repaint()
        }
    }

    override val itemListPanel = object : AbstractWorkingSetItemListPanel(workingSetViewModel) {
        init {
            // The first lambda builds a row for one file. The second adds that row to this list
            // panel.
            initializeSubscriptions({ file ->
                object : AbstractWorkingSetItemPanel(workingSetViewModel, file) {
                    init {
                        initializeUI()
                    }

                    override fun acceptChanges() = workingSetViewModel.acceptChanges(file)

                    override fun discardChanges() = workingSetViewModel.discardChanges(file)
                }
            }, { add(it) })
        }
    }

    init {
        initializeUI()
        // A visibility change alters the layout, so revalidate and repaint must follow for the
        // header to take up the freed space.
        headerPanel.setCollapseCallback { isCollapsed ->
            itemListPanel.isVisible = !isCollapsed
            scrollPane.isVisible = !isCollapsed
            revalidate()
            repaint()
        }
    }
}
