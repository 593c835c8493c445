package com.github.cyvotia.agent.ui

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * A working set: a header above a scrollable item list, both driven by the subclass's view model.
 * Subclasses create their view model, header and list, then call [initializeUI].
 */
abstract class AbstractCopilotWorkingSetPanel(val project: Project) : JPanel() {
    abstract val workingSetViewModel: AbstractCopilotWorkingSetViewModel
    abstract val headerPanel: AbstractWorkingSetHeaderPanel
    abstract val itemListPanel: JPanel

    protected lateinit var scrollPane: JBScrollPane

    protected fun initializeUI() {
        layout = BorderLayout()
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        scrollPane = JBScrollPane(itemListPanel).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = JBUI.Borders.empty()
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        }

        // The list is resized to its content, capped at 300 wide and 150 tall, whenever the count changes.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
            runInEdt {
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
