/*
 * Shows the working set as a vertical stack of item panels, mirrored in itemPanels.
 * initializeSubscriptions builds a panel for each added file and hands it to the caller's callback
 * to place. On removal it drops the panel whose file matches and rebuilds the container from the
 * remaining list.
 */
package com.github.cyvotia.agent.ui

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

abstract class AbstractWorkingSetItemListPanel(
    private val vm: AbstractCopilotWorkingSetViewModel
) : JPanel() {
    /**
     * Kept in display order and used to rebuild the container after a removal.
     */
    private val itemPanels = mutableListOf<AbstractWorkingSetItemPanel>()

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
    }

    /**
     * Hides the buttons of every panel except the given one; passing null hides them all.
     */
    internal fun hideAllButtonPanelsExcept(exceptPanel: AbstractWorkingSetItemPanel?) {
        itemPanels.forEach { panel ->
            if (panel != exceptPanel) {
                panel.hideButtonsPanel()
            }
        }
    }

    protected fun initializeSubscriptions(
        createItemPanel: (VirtualFile) -> AbstractWorkingSetItemPanel,
        addItemCallback: (AbstractWorkingSetItemPanel) -> Unit
    ) {
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { item ->
            val itemPanel = createItemPanel(item)
            runInEdt {
                itemPanels.add(itemPanel)
                addItemCallback(itemPanel)
                revalidateAndPaint()
            }
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { item ->
            val itemPanel = itemPanels.find {
                it.file == item
            } ?: return@subscribe

            runInEdt {
                itemPanels.remove(itemPanel)
                // Clears the container and re-adds each remaining panel through addItemCallback,
                // so that callback must add the panel to this container.
                removeAll()
                itemPanels.forEach(addItemCallback)
                revalidateAndPaint()
            }
        }
    }

    private fun revalidateAndPaint() {
        revalidate()
        repaint()
    }
}
