/*
 * Builds the popup for picking file references: an "Add all open files" button, an optional search
 * field and a scrollable results list. Typing sends the query to the controller, and the list
 * changes only when `setSearchResults` is called. One shared key adapter maps Enter and the arrow
 * keys on all three parts. Enter either adds all open files or passes the selected files to
 * `onSelection`, and the arrow keys move the list selection. A custom focus policy makes Tab cycle
 * among the three parts inside this panel.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.services.FileSearchResult
import com.github.cyvotia.ui.component.onTextChange
import com.intellij.icons.AllIcons
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.panel
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.LayoutFocusTraversalPolicy

/**
 * Component for adding references to the chat input area. Currently supports only searching for files.
 */
class ReferencesPopupComponent(
    private val controller: ReferencesPopupController,
    showInputField: Boolean = true,
    onSelection: (List<VirtualFile>) -> Unit,
) : JPanel(GridBagLayout()) {

    /**
     * The button and the field register this adapter while they initialize, so it must be declared
     * before them. It reads `addAllFilesButton` and `searchResults` only when a key arrives, and
     * both exist by then.
     */
    private val keyAdapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_ENTER -> {
                    // Enter on the button adds every open file. From the field or the list, it
                    // passes the list's current selection to `onSelection` and does nothing when
                    // nothing is selected.
                    if (e.component == addAllFilesButton) {
                        controller.addAllOpenFiles()
                    } else {
                        val selectedFiles = searchResults.selectedIndices
                        if (selectedFiles.isNotEmpty()) {
                            onSelection(searchResults.selectedFiles())
                        }
                    }
                }

                KeyEvent.VK_UP -> {
                    searchResults.requestFocusInWindow() // Ensure the list has focus
                    // The selection is extended only when Shift is the sole modifier, because
                    // `modifiersEx` must equal `SHIFT_DOWN_MASK` exactly. For example,
                    // Ctrl+Shift+Down moves the selection without extending it.
                    val extendSelection = e.modifiersEx == InputEvent.SHIFT_DOWN_MASK
                    searchResults.selectPrevious(extendSelection)
                }

                KeyEvent.VK_DOWN -> {
                    searchResults.requestFocusInWindow() // Ensure the list has focus
                    val extendSelection = e.modifiersEx == InputEvent.SHIFT_DOWN_MASK
                    searchResults.selectNext(extendSelection)
                }
            }
        }
    }

    private val addAllFilesButton =
        JButton("Add all open files").apply {
            isFocusable = true
            isOpaque = false
            isBorderPainted = false
            isContentAreaFilled = false
            foreground = JBColor.BLUE
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { controller.addAllOpenFiles() }
            addKeyListener(keyAdapter)
            // Show the border only while the button has keyboard focus
            addFocusListener(object : FocusAdapter() {
                override fun focusGained(e: FocusEvent) {
                    isBorderPainted = true
                }

                override fun focusLost(e: FocusEvent) {
                    isBorderPainted = false
                }
            })
        }

    private val headerPanel =
        panel {
            row {
                cell(addAllFilesButton)
            }
        }

    val searchInput =
        object : ExtendableTextField() {
            init {
                addExtension(object : ExtendableTextComponent.Extension {
                    override fun getIcon(hovered: Boolean): Icon = AllIcons.Actions.Search

                    override fun isIconBeforeText(): Boolean = true
                })
                onTextChange(this) {
                    // Every edit sends the field's whole current text to the controller, not only
                    // the changed characters.
                    controller.setSearchQuery(it.text)
                }
                isOpaque = false
                emptyText.text = "Search"
                addKeyListener(keyAdapter)
            }

        }

    private val searchResults =
        ReferencesPopupSearchResultsComponent(
            onSelection = onSelection
        )

    init {
        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
        // Row 0 holds the header, with 10-pixel side and bottom insets. Row 1 holds the field only
        // when `showInputField` is true, and otherwise has no component and takes no height. Row 2
        // holds the results with weighty 1.0, so it receives all spare vertical space.
        add(
            headerPanel,
            GridBagConstraints().apply {
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
                gridy = 0
                gridx = 0
                insets = Insets(0, 10, 10, 10)
            }
        )

        if (showInputField) {
            add(
                searchInput,
                GridBagConstraints().apply {
                    fill = GridBagConstraints.HORIZONTAL
                    weightx = 1.0
                    gridy = 1
                    gridx = 0
                }
            )
        }

        add(
            JScrollPane(searchResults).apply {
                border = BorderFactory.createEmptyBorder(0, 10, 0, 10)
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            },
            GridBagConstraints().apply {
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
                gridy = 2
                gridx = 0
            }
        )

        // The list shares the adapter, so arrow keys and Enter keep working after an arrow key has
        // moved focus into it.
        searchResults.addKeyListener(keyAdapter)

        // Tab moves from the field to the button, and from the results back to the field. From the
        // button it goes to the results when the list has at least one entry, or back to the field
        // when the list is empty. Any other component falls back to layout order, and only the
        // forward direction is overridden.
        focusCycleRoot = true
        setFocusTraversalPolicy(object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(aContainer: Container, aComponent: Component): Component {
                return when (aComponent) {
                    searchInput -> addAllFilesButton
                    addAllFilesButton -> if (searchResults.model.size > 0) searchResults else searchInput
                    searchResults -> searchInput
                    else -> super.getComponentAfter(aContainer, aComponent)
                }
            }
        })
    }

    fun setSearchResults(results: List<FileSearchResult>) {
        searchResults.setResults(results)
        // After the list's contents are replaced, revalidate and repaint make the scroll pane
        // recompute and redraw the list at its new size.
        revalidate()
        repaint()
    }

}
