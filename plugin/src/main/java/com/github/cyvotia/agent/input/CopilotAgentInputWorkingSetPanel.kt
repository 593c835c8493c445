/*
 * Builds the agent input working set panel from one view model that both the header and the item
 * list panels read. The overridden properties are set before initializeUI runs, and collapsing the
 * header hides the list and its scroll pane, then lays out and repaints again.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetPanel
import com.intellij.openapi.project.Project

/**
 * Working set panel for Chat Agent input area
 */
class CopilotAgentInputWorkingSetPanel(project: Project) : AbstractCopilotWorkingSetPanel(project) {

    override val workingSetViewModel: CopilotAgentInputWorkingSetViewModel = CopilotAgentInputWorkingSetViewModel(project)
    override val headerPanel: HeaderPanel = HeaderPanel(workingSetViewModel)
    override val itemListPanel: ItemListPanel = ItemListPanel(workingSetViewModel)

    init {
        initializeUI()

        // Update visibility when header is collapsed/expanded
        headerPanel.setCollapseCallback { isCollapsed ->
            itemListPanel.isVisible = !isCollapsed
            scrollPane.isVisible = !isCollapsed
            revalidate()
            repaint()
        }
    }
}
