/*
 * Shows an agent's progress steps as a collapsible panel whose header summarises how many steps
 * completed and whose body lists each step with a status icon and any error message. It starts
 * with a "waiting" header and spinner. The init block renders the initial steps, if any, and only
 * then makes the panel collapsible. updateSteps is the single rendering path: it re-sorts the
 * steps into currentSteps, rebuilds the header and rows, then revalidates. stop sends the current
 * steps through that same path.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class StepPanelComponent(var currentSteps: MutableList<Step> = mutableListOf()) :
    CollapsiblePanel(
        CollapsibleListItem(
            CopilotBundle.get("copilot.chat.message.waiting.text"),
            icon = loadingIcon(),
        ).apply {
            /**
             * Adds 5 pixels of space below the waiting item.
             */
            border = BorderFactory.createEmptyBorder(0, 0, 5, 0)
        },
        false,
    ) {

    init {
        border = Style.Borders.stepsCollapsiblePanelBorder
        isOpaque = false
        showContent()
        // With no initial steps the panel stays a non-collapsible waiting item.
        if (currentSteps.isNotEmpty()) {
            updateSteps(currentSteps)
            makeCollapsible(true)
        }
        accessibleContext.accessibleName = "Step"
    }

    private fun pluralizeLocalizedString(): String {
        // Counts from currentSteps, so the number reflects the list last stored by updateSteps.
        val completedSteps = currentSteps.count { it.isCompleted() }
        return CopilotBundle.get("copilot.chat.message.steps.success.text", completedSteps)
    }

    private fun createHeader(steps: List<Step>): JPanel {
        return JPanel().apply {
            isOpaque = false
            isFocusable = false
            // A spinner is added to the header only while at least one step is running.
            icon(steps)?.let { add(icon(steps)) }
            add(JLabel(pluralizeLocalizedString()).apply {
                isFocusable = false
                foreground = Style.Colors.SECONDARY_TEXT
            })
        }
    }

    fun updateSteps(steps: List<Step>) {
        // Empty input is ignored, so the previous header and rows stay on screen instead of being
        // cleared.
        if (steps.isEmpty()) return

        // False sorts before true, so completed steps come first, then failed, then the rest; for
        // example [running, completed, failed] becomes [completed, failed, running], and ties keep
        // their input order.
        currentSteps = steps
            .sortedWith(compareBy({ it.isNotCompleted() }, { it.isNotFailed() }))
            .toMutableList()

        setTriggerComponent(createHeader(steps))

        // Old rows are removed first so repeated calls replace the list rather than append to it.
        contentPanel.removeAll()

        currentSteps.forEachIndexed { index, step ->
            val secondaryText = step.error?.message ?: ""

            val icon = icon(step)
            addContent(
                CollapsibleListItem(step.title, secondaryText, icon).apply {
                    // The first item gets one extra pixel of top padding.
                    border = BorderFactory.createEmptyBorder(if (index == 0) 1 else 0, 8, 4, 0)
                },
            )
        }

        // The children changed after layout, so the panel must be laid out and painted again.
        revalidate()
        repaint()
    }

    fun stop() {
        currentSteps = currentSteps.map { if (it.isRunning()) it.copy(status = "failed") else it }.toMutableList()
        updateSteps(currentSteps)
        revalidate()
        repaint()
    }

    // Any status other than "completed" or "running" falls through to the breakpoint icon.
    private fun icon(step: Step) = when (step.status) {
        "completed" -> JLabel(AllIcons.General.InspectionsOK).apply {
            isFocusable = false
            toolTipText = "completed"
        }

        "running" -> loadingIcon()

        else -> JLabel(AllIcons.Debugger.Db_invalid_breakpoint).apply {
            isFocusable = false

            border = BorderFactory.createEmptyBorder(3, 0, 0, 0)
        }
    }

    // Returns null when nothing is running, so createHeader adds no icon at all.
    private fun icon(steps: List<Step>): JLabel? =
        if (steps.map { it.status }.contains("running")) loadingIcon() else null

    fun getIsCollapsible(): Boolean = isCollapsible()

    // The content counts as hidden when contentPanel is not visible, that is, when the panel is
    // collapsed.
    fun getIsContentHidden(): Boolean = !contentPanel.isVisible

    companion object {
        /**
         * Each call builds a new label because a Swing component can have only one parent, so the
         * header and every running row need their own.
         */
        fun loadingIcon(): JLabel {
            return JLabel(AnimatedIcon.Default(), SwingConstants.LEFT).apply {
                isFocusable = false
                border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
            }
        }
    }
}
