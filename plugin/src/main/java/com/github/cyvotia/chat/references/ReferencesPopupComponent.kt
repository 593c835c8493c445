/*
 * Provides the body of the file reference popup: an optional search field above a scrollable list
 * of results. Each text change in the field is forwarded to the controller's setSearchQuery, and
 * new results come back through setSearchResults. Pressing Enter in the field or the list, or
 * clicking the list, hands the selected result's file to onSelection. Up and Down move the list
 * selection from either place.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.onTextChange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane

class ReferencesPopupComponent(
    private val controller: ReferencesPopupController,
    showInputField: Boolean = true,
    onSelection: (VirtualFile) -> Unit,
) : JPanel(GridBagLayout()) {

    /**
     * One adapter is shared by the field and the list, so the arrow keys move the list selection
     * even while focus stays in the field.
     */
    private val keyAdapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_ENTER -> {
                    // A negative index means nothing is selected, and Enter then does nothing.
                    if (searchResults.selectedIndex >= 0) {
                        // The cast requires every model element to be a
                        // ReferencesPopupSearchResultComponent; any other element would throw
                        // ClassCastException.
                        val selectedComponent = searchResults.model.getElementAt(
                            searchResults.selectedIndex
                        ) as ReferencesPopupSearchResultComponent

                        onSelection(selectedComponent.result.file)
                    }
                }

                KeyEvent.VK_UP -> {
                    searchResults.selectPrevious()
                    // Consuming the event stops further handling of the arrow key by the focused
                    // component.
                    e.consume()
                }

                KeyEvent.VK_DOWN -> {
                    searchResults.selectNext()
                    e.consume()
                }
            }
        }
    }

    /**
     * This field is public because the controller passes it to the popup builder as the component
     * that gets focus.
     */
    val searchInput = ExtendableTextField().also { field ->
        field.border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 0, 5, 0),
            BorderFactory.createMatteBorder(0, 0, 1, 0, Style.Colors.separators),
        )

        // Every edit, including deletions, starts a new search.
        field.onTextChange { controller.setSearchQuery(it.text) }
        field.isOpaque = false
        field.addKeyListener(keyAdapter)
    }

    private val searchResults = ReferencesPopupSearchResultsComponent()

    init {
        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)

        // When the field is hidden, it is still built and listened to but not added, so grid row 0
        // stays empty and the list keeps row 1.
        if (showInputField) {
            add(
                searchInput,
                GridBagConstraints().apply {
                    fill = GridBagConstraints.HORIZONTAL
                    weightx = 1.0
                    gridx = 0
                    gridy = 0
                },
            )
        }

        add(
            JScrollPane(searchResults).apply {
                border = BorderFactory.createEmptyBorder()
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            },
            GridBagConstraints().apply {
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
                gridx = 0
                gridy = 1
            },
        )

        searchResults.addKeyListener(keyAdapter)
        searchResults.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // A single click selects and submits at once, just like Enter.
                if (searchResults.selectedIndex >= 0) {
                    val selectedComponent = searchResults.model.getElementAt(
                        searchResults.selectedIndex
                    ) as ReferencesPopupSearchResultComponent

                    onSelection(selectedComponent.result.file)
                }
            }
        })
    }

    fun setSearchResults(results: List<FileSearchResult>) {
        searchResults.setResults(results)
        // Replacing the rows changes the preferred size, so the layout is redone before
        // repainting.
        revalidate()
        repaint()
    }
}
