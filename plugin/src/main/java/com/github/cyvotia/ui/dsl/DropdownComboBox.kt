/*
 * Sizes a combo box to fit its widest item text, capped at a scaled 400 pixels, and keeps the
 * height the base class computes. The widest width is measured lazily in getPreferredSize and
 * cached. The item-changing overrides, the model listener callbacks, setModel and setFont each
 * clear the cache, so the next size query measures again.
 */
package com.github.cyvotia.ui.dsl

import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Font
import javax.swing.ComboBoxModel
import javax.swing.event.ListDataEvent
import javax.swing.plaf.basic.BasicArrowButton

private const val DROPDOWN_DEFAULT_ARROW_BUTTON_WIDTH = 20

private const val DROPDOWN_MAX_WIDTH_UNSCALED = 400

class DropdownComboBox<T> : ComboBox<T>() {

    // Widest item text in pixels; reset whenever the items change
    @Volatile
    private var cachedMaxItemWidth: Int? = null

    /**
     * Items are measured through toString, with null treated as empty, and an empty box measures
     * 0. Example: widest item 150, insets 2 and 2, arrow 20, 'A' width 8 giving 16 padding, so
     * 150+4+20+16=190, which is under the cap. An item 500 wide is cut to the scaled 400.
     */
    override fun getPreferredSize(): Dimension {
        val basePreferredSize = super.getPreferredSize()
        val maxItemWidth = cachedMaxItemWidth ?: run {
            val fontMetrics = getFontMetrics(font)
            val calculatedWidth = (0 until itemCount)
                .maxOfOrNull { fontMetrics.stringWidth(getItemAt(it)?.toString() ?: "") } ?: 0
            cachedMaxItemWidth = calculatedWidth
            calculatedWidth
        }

        val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)
        // Falls back to a scaled 20 when no BasicArrowButton child is found.
        val arrowButtonWidth = arrowButton?.preferredSize?.width ?: JBUI.scale(DROPDOWN_DEFAULT_ARROW_BUTTON_WIDTH)
        val charWidth = getFontMetrics(font).charWidth('A') * 2
        val preferredWidth = minOf(
            maxItemWidth + insets.left + insets.right + arrowButtonWidth + charWidth,
            JBUI.scale(DROPDOWN_MAX_WIDTH_UNSCALED)
        )

        return Dimension(preferredWidth, basePreferredSize.height)
    }

    override fun addItem(item: T) {
        super.addItem(item)
        cachedMaxItemWidth = null
    }

    override fun removeItem(item: Any?) {
        super.removeItem(item)
        cachedMaxItemWidth = null
    }

    override fun removeAllItems() {
        super.removeAllItems()
        cachedMaxItemWidth = null
    }

    override fun intervalAdded(e: ListDataEvent?) {
        // The cache is cleared before the base class handles the event, so any size query made
        // while it runs measures again.
        cachedMaxItemWidth = null
        super.intervalAdded(e)
    }

    override fun intervalRemoved(e: ListDataEvent?) {
        cachedMaxItemWidth = null
        super.intervalRemoved(e)
    }

    override fun contentsChanged(e: ListDataEvent?) {
        cachedMaxItemWidth = null
        super.contentsChanged(e)
    }

    override fun setModel(aModel: ComboBoxModel<T>?) {
        cachedMaxItemWidth = null
        super.setModel(aModel)
    }

    override fun setFont(font: Font?) {
        // A new font changes string widths, so the cached measurement is dropped.
        cachedMaxItemWidth = null
        super.setFont(font)
    }
}
