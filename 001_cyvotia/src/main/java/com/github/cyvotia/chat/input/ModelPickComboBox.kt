/*
 * Provides a combo box for choosing a chat model from a list that mixes selectable models with
 * separator headers. The init block installs CopilotModelComboBoxModel and
 * CopilotModelListCellRenderer, then attaches mouse and key listeners. setPopupVisible refuses to
 * close while the pointer rests on a separator, and the arrow keys jump over separators.
 * getPreferredSize sizes the box to the selected item's text, capped by an optional maximum width
 * set through setMaxWidth.
 */
package com.github.cyvotia.chat.input

import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

open class ModelPickComboBox : ComboBox<CopilotModelItem>() {
    /**
     * Width cap in pixels; -1, or any non-positive value, means no cap.
     */
    private var maxWidth: Int = -1

    init {
        this.isOpaque = false
        this.maximumRowCount = 30
        
        // Set up the custom model with separator support
        this.model = CopilotModelComboBoxModel()

        this.renderer = CopilotModelListCellRenderer()
        this.accessibleContext.accessibleName = "Model selector"

        // Add mouse listener to prevent selection of separators
        addPopupMouseListener()

        // Add keyboard navigation to skip separators
        addKeyboardNavigation()

        this.maxWidth = -1
    }

    /**
     * Rejects zero or negative widths with IllegalArgumentException, so once set the cap stays
     * active.
     */
    fun setMaxWidth(maxWidth: Int) {
        require(maxWidth > 0) { "Max width must be greater than 0" }
        this.maxWidth = maxWidth
    }

    /**
     * Example: selected text measuring 120 pixels and a first child 20 pixels wide give 20 + 120 +
     * 18 (scaled) = 158; with maxWidth 150 the result is 150. Height always comes from the
     * superclass.
     */
    override fun getPreferredSize(): Dimension {
        val basePreferredSize = super.getPreferredSize()
        val height = basePreferredSize.height

        // Calculate width based on content
        val selectedItem = this.selectedItem
        val contentWidth = if (selectedItem != null) {
            // Measure the text width of the selected item
            val fontMetrics = getFontMetrics(font)
            val textWidth = fontMetrics.stringWidth(selectedItem.toString())
            textWidth + JBUI.scale(18) // Add some padding
        } else {
            // When nothing is selected, this falls back to the component's current width, because
            // the local width is declared only below.
            width
        }

        val width = getComponent(0).preferredSize.width + contentWidth

        // Apply maximum width constraint if set
        val finalWidth = if (this.maxWidth > 0) {
            minOf(width, this.maxWidth)
        } else {
            width
        }

        return Dimension(finalWidth, height)
    }

    /**
     * Closing is blocked only when the pointer is over a separator row and the list's selected row
     * is not a model, so clicking a header leaves the popup open.
     */
    override fun setPopupVisible(v: Boolean) {
        // When closing, ensure we don't retain separator selection
        if (!v) {
            if (isMouseOverSeparator() && !hasNonSeparatorItemFocused()) {
                // If the user clicked on a separator, do NOT close the popup
                return
            }
        }
        super.setPopupVisible(v)
    }

    /**
     * Maps the mouse position in the popup list to a row. Returns false when there is no popup,
     * the pointer is outside the list, or the row is out of range.
     */
    private fun isMouseOverSeparator(): Boolean {
        // Check if the mouse is currently over a separator item in the popup
        val popup = this.popup
        if (popup?.list != null) {
            val list = popup.list
            val mousePosition: Point? = list.mousePosition
            if (mousePosition != null) {
                val position = list.locationToIndex(mousePosition)
                if (position >= 0 && position < this.model.size) {
                    val item = this.model.getElementAt(position)
                    return item.isSeparator
                }
            }
        }
        return false
    }

    /**
     * Reports whether the popup list's selected row is a model rather than a separator; returns
     * false with no popup or no selection.
     */
    private fun hasNonSeparatorItemFocused(): Boolean {
        val popup = this.popup
        if (popup?.list != null) {
            val list = popup.list
            val focusedIndex = list.selectedIndex
            if (focusedIndex >= 0 && focusedIndex < this.model.size) {
                val item = this.model.getElementAt(focusedIndex)
                return !item.isSeparator
            }
        }
        return false
    }

    private fun addPopupMouseListener() {
        addMouseListener(object : MouseAdapter() {
            // Converts the click point to a list row and consumes the event when that row is a
            // separator.
            override fun mouseClicked(e: MouseEvent) {
                // When popup is visible and user clicks
                if (popup != null && popup.isVisible) {
                    val list = popup?.list
                    if (list != null) {
                        val point = e.point
                        val index = list.locationToIndex(point)

                        if (index >= 0 && index < model.size) {
                            val item = model.getElementAt(index)
                            if (item.isSeparator) {
                                // Prevent the selection of the separator item
                                // by consuming the mouse event
                                e.consume()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun addKeyboardNavigation() {
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // While the popup is hidden, leave arrow keys alone; otherwise intercept them to skip separators
                if (popup?.isVisible == false) {
                    // Arrow keys are handled while the popup is open and also when no popup
                    // exists, since a null popup does not compare equal to false.
                    return
                }

                when (e.keyCode) {
                    KeyEvent.VK_UP -> {
                        // Consume event and handle ourselves
                        e.consume()
                        selectNonSeparatorItemByStep(-1)
                    }

                    KeyEvent.VK_DOWN -> {
                        // Consume event and handle ourselves
                        e.consume()
                        selectNonSeparatorItemByStep(1)
                    }
                }
            }
        })
    }

    /**
     * Moves the selection by step while skipping separators. Example: rows [header, A, header, B]
     * with A (index 1) selected and step 1 try 2, a separator, then 3, so B is chosen. With step
     * -1 they try 0, a separator, then -1, which is out of range, so the selection stays on A.
     */
    private fun selectNonSeparatorItemByStep(step: Int) {
        if (this.model.size <= 0) {
            return
        }

        val currentIndex = this.selectedIndex
        var targetIndex = currentIndex + step

        // Bounds check
        if (targetIndex !in 0 until this.model.size) {
            return
        }

        // Skip separators
        while (this.model.getElementAt(targetIndex).isSeparator) {
            targetIndex += step
            if (targetIndex !in 0 until this.model.size) {
                return // Couldn't find non-separator item
            }
        }

        // Only set selection if we found a different non-separator item
        if (targetIndex != currentIndex && !this.model.getElementAt(targetIndex).isSeparator) {
            this.selectedIndex = targetIndex
        }
    }
}
