/*
 * Builds a file-picker popup panel with a header row (an "Add all open files" link button and a
 * close button), an optional search field, and a scrolling results list. Typing in the field sends
 * each new query to the controller, and the controller's results come back through
 * setSearchResults. One shared key handler serves the buttons, the field and the list: arrow keys
 * move the list selection and Enter either adds all open files or hands the selected files to
 * onSelection. The panel is its own focus cycle root, and a custom policy fixes the Tab order
 * among these components.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.references.FileSearchResult
import com.github.cyvotia.ui.component.onTextChange
import com.intellij.icons.AllIcons
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.LayoutFocusTraversalPolicy

class FileSearchPopupComponent (
    private val controller: FileSearchPopupController,
    showInputField: Boolean = true,
    onSelection: (List<VirtualFile>) -> Unit
) : JPanel(GridBagLayout()) {

    /**
     * A single handler attached to the buttons, the search field and the results list. It reads
     * addAllFilesButton and searchResults, which are declared below it, but only when a key event
     * fires, so both are already built by then.
     */
    private val keyAdapter: KeyAdapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_DOWN -> {
                    searchResults.requestFocusInWindow()
                    // Extends the selection only when Shift is the sole extended modifier held.
                    // Shift combined with Ctrl, for example, fails this equality test and moves
                    // the selection without extending it.
                    searchResults.selectNext (e.modifiersEx == InputEvent.SHIFT_DOWN_MASK)
                }
                KeyEvent.VK_UP -> {
                    searchResults.requestFocusInWindow()
                    searchResults.selectPrevious (e.modifiersEx == InputEvent.SHIFT_DOWN_MASK)
                }
                KeyEvent.VK_ENTER -> {
                    // Enter on the add-all button does the same thing as clicking it. Anywhere
                    // else, Enter commits the current list selection, and does nothing when no row
                    // is selected.
                    if (e.component === addAllFilesButton) {
                        controller.addAllOpenFiles ()
                    } else {
                        val selectedIndices = searchResults.selectedIndices
                        if (selectedIndices.isNotEmpty()) {
                            onSelection(searchResults.selectedFiles())
                        }
                    }
                }
            }
        }
    }

    private val addAllFilesButton = JButton("Add all open files").apply {
        isFocusable = true
        isOpaque = false
        isBorderPainted = false
        isContentAreaFilled = false
        foreground = JBColor.BLUE
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { controller.addAllOpenFiles () }
        addKeyListener(keyAdapter)
        // Border painting is off until this listener runs, so the blue line border is the button's
        // only visual focus cue. It is removed again when focus is lost.
        addFocusListener(object : FocusListener {
            override fun focusGained(e: FocusEvent?) {
                isBorderPainted = true
                border = BorderFactory.createLineBorder(JBColor.BLUE)
            }
            override fun focusLost(e: FocusEvent?) {
                isBorderPainted = false
                border = null
            }
        })
    }

    private val closeButton = JButton(AllIcons.Actions.Close).apply {
        isFocusable = true
        isOpaque = false
        isBorderPainted = false
        isContentAreaFilled = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { controller.closePopup() }
        addKeyListener(keyAdapter)
        toolTipText = "Close"
        // Uses the same focus-border behaviour as the add-all button.
        addFocusListener(object : FocusListener {
            override fun focusGained(e: FocusEvent?) {
                isBorderPainted = true
                border = BorderFactory.createLineBorder(JBColor.BLUE)
            }
            override fun focusLost(e: FocusEvent?) {
                isBorderPainted = false
                border = null
            }
        })
    }

    private val headerPanel = JPanel(BorderLayout()).apply {
        add(addAllFilesButton, BorderLayout.WEST)
        add(closeButton, BorderLayout.EAST)
    }

    /**
     * Public so callers can reach the field. It is always created, even when showInputField is
     * false and the field is never added to the layout.
     */
    val searchInput = object : ExtendableTextField() {
        init {
            addExtension(object : ExtendableTextComponent.Extension {
                override fun getIcon(hovered: Boolean) = CopilotIcons.Search
                override fun isIconBeforeText() = true
            })
            // Fires on every edit, so the controller receives each intermediate query rather than
            // only the final one.
            onTextChange {
                controller.setSearchQuery(it.text)
            }
            isOpaque = false
            emptyText.text = "Search"
            addKeyListener(keyAdapter)
        }
    }

    /**
     * Receives the same onSelection callback as the Enter branch, so the list's own selection
     * handling and the keyboard path report files the same way.
     */
    private val searchResults = FileSearchPopupSearchResultsComponent(onSelection = onSelection)

    init {

        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)

        // Header panel
        add(headerPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(0, 10, 10, 10)
            weightx = 1.0
        })

        // Search input
        if (showInputField) {
            // When showInputField is false, row 1 is left empty and the results stay in row 2.
            add(searchInput, GridBagConstraints().apply {
                gridx = 0
                gridy = 1
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            })
        }

        val searchResultsScrollPanel = JScrollPane(searchResults).apply {
            border = BorderFactory.createEmptyBorder(0, 10, 0, 10)
            // Horizontal scrolling is disabled, so long entries must fit the width or be clipped
            // by the list itself.
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }

        add(searchResultsScrollPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            // Only this row has a vertical weight, so the results take all spare height while the
            // header and field keep their preferred heights.
            weighty = 1.0
        })

        // Attaching the adapter here keeps arrow keys and Enter working after focus has moved into
        // the list.
        searchResults.addKeyListener (keyAdapter)

        isFocusCycleRoot = true // Isolate focus traversal to this component
        // Tab order: field, then add-all, then close, then the list. From close, focus skips an
        // empty list and goes back to the field, or to add-all when the field is hidden. Any other
        // component falls back to the default
        // layout order.
        focusTraversalPolicy = object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(aContainer: Container, aComponent: Component): Component {
                return when {
                    aComponent === searchInput -> addAllFilesButton
                    aComponent === addAllFilesButton -> closeButton
                    aComponent === closeButton -> if (searchResults.model.size > 0) searchResults else if (showInputField) searchInput else addAllFilesButton
                    aComponent === searchResults -> if (showInputField) searchInput else addAllFilesButton
                    else -> super.getComponentAfter(aContainer, aComponent)
                }
            }
        }
    }

    /**
     * Revalidating and repainting after replacing the model lets the scroll pane resize to the new
     * number of results.
     */
    fun setSearchResults(results: List<FileSearchResult>) {
        searchResults.setResults(results)
        revalidate()
        repaint()
    }
}
