package com.github.cyvotia.chat.input

import com.intellij.openapi.ui.ComboBox
import java.awt.Dimension
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * ModelPickComboBox is a custom ComboBox that allows selecting models from a list.
 * It displays a list of CopilotModelItem objects in a popup.
 * It also supports separators and allows for maximum width and preferred size adjustments.
 *
 * The preferred width follows the selected item's text plus the arrow button,
 * capped by the maximum width when one is set.
 */
open class ModelPickComboBox : ComboBox<CopilotModelItem>() {

    /**
     * Negative means no cap. Any value of zero or less leaves getPreferredSize uncapped.
     */
    private var maxWidth = -1

    init {
        isOpaque = false
        maximumRowCount = 30
        model = CopilotModelComboBoxModel()
        renderer = CopilotModelListCellRenderer()
        
        addPopupMouseListener()
        addKeyboardNavigation()
    }

    fun setMaxWidth(maxWidth: Int) {
        // Throws IllegalArgumentException, so once a cap is set it cannot be turned off again
        // through this setter.
        require(maxWidth > 0) { "Max width must be greater than 0" }
        this.maxWidth = maxWidth
    }

    override fun getPreferredSize(): Dimension {
        val height = super.getPreferredSize().height

        val selectedItemWidth = when (val currentSelectedItem = selectedItem) {
            // With no selection the current width is kept. Otherwise the text is measured with
            // four dots appended as padding.
            null -> width
            else -> getFontMetrics(font).stringWidth("$currentSelectedItem....")
        }

        // Add space for the arrow button
        val arrowButtonWidth = this.getComponent(0).preferredSize.width
        // For example, text 120 plus arrow 20 gives 140. With maxWidth 100 the result is 100.
        val calculatedWidth = selectedItemWidth + arrowButtonWidth

        // Use the smaller of calculated width and max width (if set)
        val finalWidth = if (maxWidth > 0) minOf(calculatedWidth, maxWidth) else calculatedWidth

        return Dimension(finalWidth, height)
    }

    override fun setPopupVisible(v: Boolean) {
        // If we're trying to close the popup and mouse is over separator, prevent it
        if (!v && isMouseOverSeparator()) {
            // Swallows a close request while the pointer is over a separator row, so clicking a
            // separator leaves the popup open.
            return
        }
        super.setPopupVisible(v)
    }

    private fun isMouseOverSeparator(): Boolean {
        val popup = popup ?: return false
        val list = popup.list ?: return false
        
        // Null when the pointer is outside the list, which counts as not over a separator.
        val mousePosition = list.mousePosition ?: return false
        val index = list.locationToIndex(mousePosition)
        
        // locationToIndex returns -1 for an empty list, so the index is range-checked before
        // reading the model.
        return if (index >= 0 && index < model.size){
            (model.getElementAt(index) as CopilotModelItem).isSeparator
        } else false
    }

    private fun addPopupMouseListener() {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only clicks on a visible popup are examined. A click on a separator row is
                // consumed.
                popup?.takeIf { it.isVisible }?.let {
                    popup?.list?.let { list ->
                        val point = e.point
                        val index = list.locationToIndex(point)
                        
                        if (index >= 0 && index < model.size) {
                            val item = model.getElementAt(index) as CopilotModelItem
                            if (item.isSeparator) {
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
                // Ignore key events while an existing popup is hidden
                if (popup?.isVisible == false) return

                // A null popup passes the check above, so the arrows are handled then too.
                when (e.keyCode) {
                    KeyEvent.VK_UP -> {
                        // Consumed so that listeners which check isConsumed do not act on the key
                        // as well.
                        e.consume()
                        selectNonSeparatorItemByStep(-1)
                    }

                    KeyEvent.VK_DOWN -> {
                        e.consume()
                        selectNonSeparatorItemByStep(1)
                    }
                }
            }
        })
    }

    /**
     * Moves one step and skips separators. For [A, sep, B] with A selected and step 1, B is
     * selected. If the walk runs off either end, the selection is unchanged. With no selection
     * (-1), step 1 starts at index 0.
     */
    private fun selectNonSeparatorItemByStep(step: Int) {
        val itemCount = model.size
        // An empty model is a no-op.
        if (itemCount <= 0) return

        val currentIndex = selectedIndex
        var nextIndex = currentIndex + step

        // Bounds check
        if (nextIndex < 0 || nextIndex >= itemCount) return

        // Skip separators in the move direction
        while ((model.getElementAt(nextIndex) as CopilotModelItem).isSeparator) {
            nextIndex += step
            if (nextIndex < 0 || nextIndex >= itemCount) return
        }

        // Only set if different and valid
        if (nextIndex != currentIndex && 
            !(model.getElementAt(nextIndex) as CopilotModelItem).isSeparator) {
            selectedIndex = nextIndex
        }
    }

}
