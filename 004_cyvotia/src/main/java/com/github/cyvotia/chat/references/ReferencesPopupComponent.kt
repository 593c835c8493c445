/*
 * A file-search popup with an optional text field above a scrollable result list. Each edit of the
 * field sends the full text to the controller as the search query. New results arrive through
 * setSearchResults. One key handler is shared by the field and the list. Enter hands the selected
 * files to onSelection, and the Up and Down arrows move focus into the list and change its
 * selection.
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
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane

class ReferencesPopupComponent(
    private val controller: ReferencesPopupController,
    showInputField: Boolean = true,
    onSelection: (List<VirtualFile>) -> Unit,
) : JPanel(GridBagLayout()) {

    /**
     * Declared before searchInput because that initializer registers it. It reads searchResults,
     * which is declared later, but only when a key is pressed, which happens after construction
     * has finished.
     */
    private val keyAdapter: KeyAdapter =
        object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ENTER -> {
                        val selectedIndices = searchResults.selectedIndices
                        // Enter with no selected row does nothing, so onSelection never receives
                        // an empty list from this path.
                        if (selectedIndices.isNotEmpty()) {
                            val selectedFiles =
                                searchResults.selectedFiles()
                            onSelection(selectedFiles)
                        }
                    }

                    KeyEvent.VK_DOWN -> {
                        // Moving focus into the list means the following keys come from the list.
                        // The list carries the same adapter, so the arrows and Enter keep working
                        // there.
                        searchResults.requestFocusInWindow()
                        val shiftMask = KeyEvent.SHIFT_DOWN_MASK
                        // The flag is true only when Shift is the sole extended modifier. Shift
                        // together with Ctrl, for example, gives false.
                        searchResults.selectNext(e.modifiersEx == shiftMask)
                    }

                    KeyEvent.VK_UP -> {
                        searchResults.requestFocusInWindow()
                        val shiftMask = KeyEvent.SHIFT_DOWN_MASK
                        searchResults.selectPrevious(e.modifiersEx == shiftMask)
                    }
                }
            }
        }

    val searchInput = ExtendableTextField().apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 0, 5, 0),
            BorderFactory.createMatteBorder(
                0,
                0,
                1,
                0,
                Style.Colors.separators,
            ),
        )
        // Every text change, including clearing the field, sends the whole current text to the
        // controller.
        onTextChange {
            controller.setSearchQuery(it.text)
        }

        // Left non-opaque so that the popup's background shows through behind the field.
        isOpaque = false
        addKeyListener(keyAdapter)
    }

    private val searchResults = ReferencesPopupSearchResultsComponent(onSelection = onSelection)

    init {
        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
        GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridy = 0
            gridx = 0
            // When showInputField is false the field is still built and wired, but it is never
            // added, so row 0 stays empty.
            if (showInputField) {
                add(searchInput, this)
            }
        }

        GridBagConstraints().apply {
            // The results row takes all spare space in both directions, while the field row only
            // stretches horizontally.
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
            gridy = 1
            gridx = 0
            val scrollSearchResults = JScrollPane(searchResults).apply {
                border = BorderFactory.createEmptyBorder()
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            }
            add(scrollSearchResults, this)
        }
        searchResults.addKeyListener(keyAdapter)
    }

    fun setSearchResults(results: List<FileSearchResult>) {
        searchResults.setResults(results)
        // Revalidation is needed because a new result count can change the list's preferred size
        // inside the scroll pane.
        revalidate()
        repaint()
    }
}
