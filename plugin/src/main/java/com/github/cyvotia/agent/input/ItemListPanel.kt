/*
 * Keeps a vertical stack of ItemPanel rows in step with the view model. An ItemAdded event appends
 * a row and an ItemRemoved event drops the row for that file. Both run on the EDT.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.intellij.openapi.application.runInEdt

import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Renders a list of working set items.
 */
class ItemListPanel(private val vm: CopilotAgentInputWorkingSetViewModel) : JPanel() {
    private val itemPanels = mutableListOf<ItemPanel>()

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file ->
            runInEdt {
                val itemPane = ItemPanel(vm, file)
                itemPanels.add(itemPane)
                add(itemPane)
                revalidateAndPaint()
            }
        }
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { file ->
            runInEdt {
                val panelToRemove = itemPanels.find { it.file == file } ?: return@runInEdt
                itemPanels.remove(panelToRemove)
                // Clears every child and re-adds the remaining rows in list order. A file with no
                // row is ignored by the early return above.
                removeAll()
                itemPanels.forEach { add(it) }
                revalidateAndPaint()
            }
        }
    }

    private fun revalidateAndPaint() {
        revalidate()
        repaint()
    }
}
