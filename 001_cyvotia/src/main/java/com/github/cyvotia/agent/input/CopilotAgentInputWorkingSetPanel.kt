/*
 * Shows a header above a scrollable item list, both driven by one view model owned by this panel.
 * Whenever the item count changes, the scroll pane is resized on the EDT to fit the list's
 * preferred size, capped at 300 wide and 150 tall, and the panel is laid out again.
 */
package com.github.cyvotia.agent.input

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

class CopilotAgentInputWorkingSetPanel(val project: Project): JPanel() {

    val vm = CopilotAgentInputWorkingSetViewModel(project)

    private val headerPanel = HeaderPanel(vm)
    private val itemListPanel = ItemListPanel(vm)
    val scrollPane = JBScrollPane(itemListPanel).apply {
        isOpaque = false
        viewport.isOpaque = false
        border = JBUI.Borders.empty()
        // Disable horizontal scroll bar; allow both vertical growth and scrolling when needed
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }

    init {
        layout = BorderLayout()
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        
        vm.subscribe(CopilotAgentInputWorkingSetViewModel.Topic.ItemCountChanged) {
            runInEdt {
                // The pane grows with the list until it hits the caps, and after that the list
                // scrolls. For example, a list that prefers 420x90 gives a 300x90 pane, and one
                // that prefers 200x400 gives 200x150.
                scrollPane.minimumSize = Dimension(
                    itemListPanel.preferredSize.width.coerceAtMost(300),
                    itemListPanel.preferredSize.height.coerceAtMost(150))
                scrollPane.preferredSize = scrollPane.minimumSize

                revalidate()
                repaint()
            }
        }

        add(headerPanel, BorderLayout.NORTH)
        add(scrollPane, BorderLayout.CENTER)
    }

}
