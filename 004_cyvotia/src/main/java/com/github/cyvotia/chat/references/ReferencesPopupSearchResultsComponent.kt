/*
 * A multi-select list of file search results for the references popup. Each FileSearchResult is
 * wrapped in a ReferencesPopupSearchResultComponent row and drawn by ReferencesListCellRenderer. A
 * left double-click with rows selected passes their files to onSelection. setResults swaps in new
 * rows and resets the selection to the top. selectNext and selectPrevious step the selection while
 * staying inside the list's bounds.
 */
package com.github.cyvotia.chat.references

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBList
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ListSelectionModel

internal data class ReferencesPopupSearchResultsComponent(
    val results: List<FileSearchResult> = mutableListOf(),
    val onSelection: (List<VirtualFile>) -> Unit = {},
) : JBList<ReferencesPopupSearchResultComponent>() {
    init {
        isOpaque = false
        cellRenderer = ReferencesListCellRenderer()
        selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        setSelected()

        // Double-click - triggers when two single-clicks occur in short succession
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Only a left click with a count of exactly 2 counts, so a third rapid click
                // (count 3) is ignored.
                if (e?.button == MouseEvent.BUTTON1 && e.clickCount == 2) {
                    // A double-click with nothing selected does not call onSelection.
                    selectedIndices.takeIf { it.isNotEmpty() }?.let {
                        onSelection(selectedFiles())
                    }
                }
            }
        })

        // Add selection listener to ensure scrolling
        addListSelectionListener { event ->
            if (!event.valueIsAdjusting) {
                // Runs only once a selection change settles. When several rows are selected, each
                // is scrolled to in turn, so the last one called stays in view.
                selectedIndices.forEach { index ->
                    ensureIndexIsVisible(index)
                }
            }
        }
    }

    fun selectedFiles(): List<VirtualFile> {
        val selectedIndices = selectedIndices
        // Reads each selected index back from the model and casts the element to its row type to
        // reach the underlying file.
        return selectedIndices.map {
            (model.getElementAt(it) as ReferencesPopupSearchResultComponent).result.file
        }
    }

    // Defaults to the first row, so each new result set starts with its top entry selected.
    fun setSelected(index: Int = 0) {
        selectedIndex = index
    }

    fun setResults(results: List<FileSearchResult>) {
        setListData(toComponents(results))
        setSelected()
        revalidate()
        repaint()
    }

    fun selectNext(keepSelection: Boolean = false) {
        // With 5 rows, a lead index of 4 is already the last row, so nothing moves.
        if (selectionModel.leadSelectionIndex < model.size - 1) {
            if (keepSelection) {
                // With keepSelection, the selection model's lead is shifted instead of the
                // selection being replaced with a single row.
                selectionModel.leadSelectionIndex += 1
            } else {
                selectedIndex = selectedIndex + 1
            }
        }
    }

    fun selectPrevious(keepSelection: Boolean = false) {
        if (selectionModel.leadSelectionIndex > 0) {
            if (keepSelection) {
                selectionModel.leadSelectionIndex -= 1
            } else {
                selectedIndex = selectedIndex - 1
            }
        }
    }

    private fun toComponents(results: List<FileSearchResult>) =
        results.map { ReferencesPopupSearchResultComponent(it) }.toTypedArray()
}
