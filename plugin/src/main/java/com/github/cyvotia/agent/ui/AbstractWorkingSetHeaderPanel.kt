/*
 * Builds the header row of a working-set panel: a chevron collapse toggle on the left, a text
 * label in the center and a toolbar on the right. Subclasses supply the label text, the toolbar
 * contents and the accept-all and discard-all buttons through the abstract members. They must call
 * initializeUI to lay out the row and subscribeToWorkingSetEvents to take the item count from the
 * view model and follow its events. The collapse state lives here. The toggle flips it and passes
 * the new value to the registered callback.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

abstract class AbstractWorkingSetHeaderPanel(
    protected open val vm: AbstractCopilotWorkingSetViewModel
) : JPanel() {
    /**
     * A minimum width of zero lets the BorderLayout center squeeze the label when the row is
     * narrow, while the height stays at the preferred height.
     */
    protected val label = object : JBLabel() {
        override fun getMinimumSize(): Dimension {
            return Dimension(0, super.getPreferredSize().height)
        }
    }.apply {
        verticalAlignment = SwingConstants.CENTER
        foreground = JBColor(Style.Colors.GREY_6, Style.Colors.GREY_10)
    }
    protected val labelPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder()
    }

    protected val toolbarPanel = JPanel().apply {
        layout = FlowLayout(FlowLayout.RIGHT, 4, 0)
    }

    /**
     * Set from vm.itemsCount in subscribeToWorkingSetEvents and then moved by one on each added or
     * removed event, so subclasses can read it in updateLabel.
     */
    protected var workingSetCount = 0

    // Collapse state
    private var isCollapsed = true
    /**
     * Null until setCollapseCallback is called, so toggling before that only changes the icon and
     * text.
     */
    private var collapseCallback: ((Boolean) -> Unit)? = null

    // Toggle button with chevron icon
    private val toggleAction =
        object : DumbAwareAction(
            null,
            "Collapse/expand working set",
            null
        ) {
            override fun getActionUpdateThread(): ActionUpdateThread =
                ActionUpdateThread.EDT

            // The state is flipped first, so the icon and the callback both see the new value.
            override fun actionPerformed(e: AnActionEvent) {
                isCollapsed = !isCollapsed
                updateToggleIcon(e.presentation)
                collapseCallback?.invoke(isCollapsed)
            }

            // Recomputes the presentation from isCollapsed on each update, so the icon stays
            // correct when the platform refreshes the button.
            override fun update(e: AnActionEvent) {
                updateToggleIcon(e.presentation)
            }
        }

    private val toggleButton = toggleAction.actionButton().apply {
        isFocusable = true
        border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        // Popped (hovered) and selected states use the working-set hover colour; every other state
        // keeps the default look.
        look = object : IdeaActionButtonLook() {
            override fun getStateBackground(
                component: JComponent?,
                state: Int
            ) = when (state) {
                ActionButtonComponent.POPPED,
                ActionButtonComponent.SELECTED -> Style.Colors.InputWorkingSet.CollapseToggleButton.HoveredForeground

                else -> super.getStateBackground(component, state)
            }
        }
    }

    protected abstract val acceptAllButton: JButton
    protected abstract val discardAllButton: JButton

    /**
     * For example, with isCollapsed true this shows ChevronRight with the text "Expand Working
     * Set".
     */
    private fun updateToggleIcon(presentation: Presentation) {
        presentation.icon = if (isCollapsed) CopilotIcons.ChevronRight else CopilotIcons.ChevronDown
        presentation.text = if (isCollapsed) "Expand Working Set" else "Collapse Working Set"
    }

    /**
     * The callback is run at once with the current state (initially collapsed), so the listener
     * starts in step without waiting for a click.
     */
    fun setCollapseCallback(callback: (Boolean) -> Unit) {
        collapseCallback = callback
        callback.invoke(isCollapsed) // Initialize with current state
    }

    protected abstract fun updateLabel()

    protected abstract fun updateToolbar()

    /**
     * Changes the count by one and then refreshes the label and toolbar that read it; revalidate
     * is needed because the toolbar contents may change size.
     */
    private fun onItemAdded() {
        workingSetCount++
        updateLabel()
        updateToolbar()
        revalidate()
        repaint()
    }

    private fun onItemRemoved() {
        workingSetCount--
        updateLabel()
        updateToolbar()
        revalidate()
        repaint()
    }

    protected fun subscribeToWorkingSetEvents() {
        // The count is set before subscribing, so later events adjust it from the view model's
        // current total.
        workingSetCount = vm.itemsCount

        // Listen for item additions
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) {
            onItemAdded()
        }

        // Listen for item removals
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) {
            onItemRemoved()
        }

        // Listen for item updates
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { _, _ ->
            runInEdt {
                updateToolbar()
                revalidate()
                repaint()
            }
        }

        // Listen for item updates resolved
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) {
            updateToolbar()
            revalidate()
            repaint()
        }
    }

    protected fun initializeUI() {
        layout = BorderLayout()
        alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(2, 8, 2, 8)

        labelPanel.layout = BoxLayout(labelPanel, BoxLayout.X_AXIS)
        labelPanel.add(label)
        // A preferred width of zero makes the label panel take only the space left by the toggle
        // and the toolbar. The toolbar's minimum is fixed to its preferred size at this call, so
        // it keeps its width, which means toolbar contents should be added before this runs.
        labelPanel.preferredSize = Dimension(0, labelPanel.preferredSize.height)
        toolbarPanel.minimumSize = toolbarPanel.preferredSize

        add(toggleButton, BorderLayout.WEST)
        add(labelPanel, BorderLayout.CENTER)
        add(toolbarPanel, BorderLayout.EAST)
    }
}
