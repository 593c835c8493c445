/*
 * Shows file search results as a multi-selection list. A double left-click hands the selected
 * files to onSelection. The list scrolls to keep the selected rows visible and resets to the first
 * row whenever results are replaced. The select methods let key handling move or extend the
 * selection.
 */
package com.github.cyvotia.chat.references

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBList
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ListSelectionModel

internal data class ReferencesPopupSearchResultsComponent(
    val results: List<FileSearchResult> = emptyList(),
    val onSelection: (files: List<VirtualFile>) -> Unit = {},
) : JBList<ReferencesPopupSearchResultComponent>() {
    init {
        isOpaque = false

        cellRenderer = ReferencesListCellRenderer()
        selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION

        // first item initially selected
        setSelected()

        // Fires only on a double left-click with at least one row selected, and passes every
        // selected file, not only the clicked one.
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                if (e?.button == MouseEvent.BUTTON1 && e.clickCount == 2) {
                    if (selectedIndices.isNotEmpty()) {
                        onSelection(selectedFiles())
                    }
                }
            }
        })

        // Waits until the selection stops adjusting, so a drag scrolls once at its end rather than
        // on every step.
        addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                selectedIndices.forEach {
                    ensureIndexIsVisible(it)
                }
            }
        }
    }

    fun selectedFiles(): List<VirtualFile> {
        return selectedIndices.map { (model.getElementAt(it) as ReferencesPopupSearchResultComponent).result.file }
    }

    fun setSelected(index: Int=0) {
        // JList ignores an index at or past the model size, so an empty result list ends with
        // nothing selected.
        selectedIndex = index
    }

    fun setResults(results: List<FileSearchResult>) {
        setListData(results.toComponents())
        setSelected()
        revalidate()
        repaint()
    }

    // The bound is checked on the lead index. Without keepSelection, selectedIndex reads the
    // lowest selected row: with rows 2–5 selected and the anchor at 5, the new selection is row 3
    // alone. With keepSelection, moving the lead grows or shrinks the range from the anchor.
    fun selectNext(keepSelection: Boolean = false) {
        if (selectionModel.leadSelectionIndex < model.size - 1) {
            if (keepSelection) {
                selectionModel.leadSelectionIndex++
            } else {
                selectedIndex++
            }
        }
    }

    fun selectPrevious(keepSelection: Boolean = false) {
        if (selectionModel.leadSelectionIndex > 0) {
            if (keepSelection) {
                selectionModel.leadSelectionIndex--
            } else {
                selectedIndex--
            }
        }
    }

    private fun List<FileSearchResult>.toComponents() =
        map { ReferencesPopupSearchResultComponent(it) }.toTypedArray()
}
