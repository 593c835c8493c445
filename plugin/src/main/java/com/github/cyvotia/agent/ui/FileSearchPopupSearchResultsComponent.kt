/*
 * Shows file search results as a multi-select list, with each result wrapped in a row component
 * and drawn by the file search cell renderer. setResults swaps in new rows and selects the first
 * one. selectNext and selectPrevious move the selection for keyboard navigation, and a double left
 * click hands the selected rows' files to onSelection. A selection listener scrolls each selected
 * row into view once a change settles.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.chat.references.FileSearchResult
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBList
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ListSelectionModel

/**
 * Results list component with multi-selection support.
 * @property results Search results as [FileSearchResult]
 */
data class FileSearchPopupSearchResultsComponent(
    val results: List<FileSearchResult> = ArrayList(),
    val onSelection: (List<VirtualFile>) -> Unit = {}
) : JBList<FileSearchPopupSearchResultComponent>() {
    init {
        this.isOpaque = false
        this.cellRenderer = FileSearchListCellRenderer()
        this.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        setSelected()
        this.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Only a double click with the left button fires the callback. Single clicks just
                // change the selection through the list's default handling.
                if (e?.button == MouseEvent.BUTTON1 && e.clickCount == 2) {
                    val selectedIndices = this@FileSearchPopupSearchResultsComponent.selectedIndices
                    if (selectedIndices.isNotEmpty()) {
                        // Handle selection (e.g., pass to callback)
                        onSelection.invoke(selectedFiles())
                    }
                }
            }
        })

        addListSelectionListener { event ->
            if (!event.valueIsAdjusting) {
                // This runs only after the change is final, so dragging a selection does not
                // scroll on every step. Each selected index is scrolled to in turn, so later
                // indices win the final viewport.
                selectedIndices.forEach {
                    ensureIndexIsVisible(it)
                }
            }
        }
    }

    fun selectedFiles(): List<VirtualFile> {
        // JList returns selected indices in ascending order, so the files come back in list order.
        // An empty selection yields an empty list.
        return selectedIndices.map {
            (model.getElementAt(it)).result.file
        }
    }

    fun setSelected(index: Int = 0) {
        // Selection is skipped on an empty list, so empty results leave nothing selected.
        if (model.size > 0) {
            selectedIndex = index
        }
    }

    fun setResults(results: List<FileSearchResult>) {
        // The first new row is selected by default so keyboard navigation has a starting point.
        // revalidate and repaint make the list relayout and redraw with the new rows.
        setListData(results.toComponents())
        setSelected()
        revalidate()
        repaint()
    }

    fun selectNext(keepSelection: Boolean = false) {
        val m = selectionModel
        // With 5 rows and the lead at 4, nothing happens. With keepSelection, moving the lead
        // through the selection model extends the range from the anchor, as shift+arrow does.
        // Otherwise assigning selectedIndex replaces the selection with one row.
        if (m.leadSelectionIndex < model.size - 1) {
            if (keepSelection)
                m.leadSelectionIndex = m.leadSelectionIndex + 1
            else
                selectedIndex = m.leadSelectionIndex + 1
        }
    }

    fun selectPrevious(keepSelection: Boolean = false) {
        val m = selectionModel
        // A lead at 0 leaves the selection unchanged. The two branches behave like those in
        // selectNext, moving one row up instead of down.
        if (m.leadSelectionIndex > 0) {
            if (keepSelection)
                m.leadSelectionIndex = m.leadSelectionIndex - 1
            else
                selectedIndex = m.leadSelectionIndex - 1
        }
    }

    // Each result becomes one row component in the same order, as the array that setListData
    // takes.
    private fun List<FileSearchResult>.toComponents(): Array<FileSearchPopupSearchResultComponent> =
        map {
            FileSearchPopupSearchResultComponent(it)
        }.toTypedArray()
}
