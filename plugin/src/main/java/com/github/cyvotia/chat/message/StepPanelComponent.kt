/*
 * Shows an agent's steps as a collapsible panel whose content starts as a single waiting item.
 * updateSteps sorts the steps into currentSteps, replaces the trigger with a header that gives the
 * completed count and a spinner while any step runs, and rebuilds one list item per step. stop
 * turns running steps into failed ones and re-renders them through updateSteps. The header text
 * reads currentSteps, so that field must be assigned before the header is built.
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

class StepPanelComponent(
    var currentSteps: List<Step> = mutableListOf()
) : CollapsiblePanel(createWaitingItem(), false) {
    init {
        border = Style.Borders.StepsCollapsiblePanelBorder
        // The content is shown first. It becomes collapsible only when the constructor receives
        // steps to render.
        this.showContent()
        if (currentSteps.isNotEmpty()) {
            updateSteps(currentSteps)
            makeCollapsible(true)
        }
    }

    /**
     * The text depends on the completed count: 0 gives the no-success text, 1 the singular text,
     * and for example 3 gives the plural text with 3 passed as its argument.
     */
    private fun pluralizeLocalizedString(): String {
        val completeSteps = currentSteps.filter { it.isCompleted }.size

        return when {
            completeSteps == 1 -> {
                CopilotBundle.get("copilot.chat.message.steps.singular.success.text")
            }

            completeSteps > 1 -> {
                CopilotBundle.get("copilot.chat.message.steps.plural.success.text", completeSteps)
            }

            else -> {
                CopilotBundle.get("copilot.chat.message.steps.no.success.text")
            }
        }
    }

    private fun createHeader(steps: List<Step>): JPanel {
        val panel = JPanel()
        icon(steps)?.let {
            panel.add(icon(steps))
        }

        val description = JLabel(
            pluralizeLocalizedString(),
        )
        description.foreground = Style.Colors.SECONDARY_TEXT

        panel.add(description)

        return panel
    }

    fun updateSteps(steps: List<Step>) {
        // An empty list leaves the current header and items untouched, including the initial
        // waiting item.
        if (steps.isEmpty()) return

        // Sort a copy of the steps: completed steps first, then failed steps before the remaining ones
        currentSteps = steps.sortedWith(
            compareBy({ it.isNotCompleted }, { it.isNotFailed })
        ).toMutableList()

        // Set or update the header panel
        setTriggerComponent(createHeader(steps))

        // All earlier items are removed before the list is rebuilt, so repeated calls never
        // duplicate rows.
        contentPanel.removeAll()

        // Add collapsible list items for each step
        currentSteps.forEachIndexed { index, sortedStep ->
            val collapsibleListItem = CollapsibleListItem(
                sortedStep.title,
                sortedStep.error?.message ?: "",
                icon(sortedStep),
            )
            // Only the first item gets a 1px top inset. Every item gets 8px on the left and 4px
            // below.
            collapsibleListItem.border = BorderFactory.createEmptyBorder(if (index == 0) 1 else 0, 8, 4, 0)
            addContent(collapsibleListItem)
        }

        revalidate()
        repaint()
    }

    fun stop() {
        // Only running steps are copied with status "failed". Completed and already failed steps
        // are kept as they are.
        currentSteps = currentSteps.map { if (it.isRunning) it.copy(status = "failed") else it }
        // Rebuild the displayed steps
        updateSteps(currentSteps)
        revalidate()
        repaint()
    }

    /**
     * Any status other than "completed" or "running" gets the invalid-breakpoint icon, shifted
     * down by 3px.
     */
    private fun icon(step: Step): JLabel {
        return when {
            step.status == "completed" -> JLabel(AllIcons.General.InspectionsOK).apply {
                toolTipText = "completed"
            }

            step.status == "running" -> StepPanelComponent.loadingIcon()

            else -> JLabel(AllIcons.Debugger.Db_invalid_breakpoint).apply { border = BorderFactory.createEmptyBorder(3, 0, 0, 0) }
        }
    }

    /**
     * A spinner is returned only while some step is still running. Otherwise null is returned and
     * the header shows text only.
     */
    private fun icon(steps: List<Step>): JLabel? {
        val statuses = steps.map { it.status }

        return when {
            statuses.contains("running") -> StepPanelComponent.loadingIcon()

            else -> null
        }
    }

    /**
     * The getter is named getIsContentHidden for JVM callers. It is true once contentPanel is not
     * visible.
     */
    @get:JvmName("getIsContentHidden")
    val isContentHidden: Boolean
        get() = !contentPanel.isVisible

    companion object {
        /**
         * A new label is created on each call because a Swing component can have only one parent.
         */
        fun loadingIcon(): JLabel = JLabel(AnimatedIcon.Default(), SwingConstants.LEFT)
            .apply { border = BorderFactory.createEmptyBorder(0, 3, 0, 0) }

        private fun createWaitingItem(): CollapsibleListItem {
            return CollapsibleListItem(
                CopilotBundle.get("copilot.chat.message.waiting.text"),
                icon = StepPanelComponent.loadingIcon(),
            )
                .also { it.border = BorderFactory.createEmptyBorder(0, 0, 5, 0) }
        }
    }
}
