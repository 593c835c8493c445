/*
 * A list that shows result rows and tracks one selected row. setResults rebuilds the rows from
 * FileSearchResult values and resets the selection to the first row, while selectNext and
 * selectPrevious move the selection one step and stop at either end.
 */
package com.github.cyvotia.chat.references

import com.intellij.ui.components.JBList

data class ReferencesPopupSearchResultsComponent(
    val results: MutableList<FileSearchResult> = mutableListOf()
) : JBList<ReferencesPopupSearchResultComponent>() {
    init {
        isOpaque = false
        cellRenderer = ReferencesListCellRenderer()
        // On an empty list, index 0 is out of range, so nothing is selected.
        setSelected()

        // Keep the selected item scrolled into view
        addListSelectionListener { e -> if (!e.valueIsAdjusting) ensureIndexIsVisible(selectedIndex) }
    }

    fun setSelected(selected: Int = 0) {
        selectedIndex = selected
    }

    fun setResults(results: List<FileSearchResult>) {
        val components = toComponents(results)
        setListData(components)
        setSelected()
        revalidate()
        repaint()
    }

    fun selectNext() {
        // With 3 rows the index stops at 2, and with no rows the bound is -1, so nothing changes.
        if (selectedIndex < model.size - 1) {
            selectedIndex++
        }
    }

    fun selectPrevious() {
        // This also keeps the -1 "no selection" value from dropping further.
        if (selectedIndex > 0) {
            selectedIndex--
        }
    }

    private fun toComponents(results: List<FileSearchResult>) =
        results.map { ReferencesPopupSearchResultComponent(it) }.toTypedArray()
}
