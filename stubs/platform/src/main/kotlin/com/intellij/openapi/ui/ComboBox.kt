// Stand-in for the IntelliJ Platform's ComboBox: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.plaf.basic.BasicArrowButton
import javax.swing.plaf.basic.BasicComboPopup
import javax.swing.plaf.basic.ComboPopup
import javax.swing.plaf.metal.MetalComboBoxUI
import javax.swing.plaf.metal.MetalLookAndFeel

open class ComboBox<E> : JComboBox<E> {
    constructor() : super(DefaultComboBoxModel<E>())
    constructor(model: ComboBoxModel<E>) : super(model)
    constructor(items: Array<E>) : super(items)
    constructor(width: Int) : super(DefaultComboBoxModel<E>()) { setMinimumAndPreferredWidth(width) }
    constructor(model: ComboBoxModel<E>, width: Int) : super(model) { setMinimumAndPreferredWidth(width) }
    constructor(items: Array<E>, width: Int) : super(items) { setMinimumAndPreferredWidth(width) }

    init { getAccessibleContext() }

    /** The platform's arrow is a BasicArrowButton, whose width callers add to their text's (Metal's own is not one). */
    override fun updateUI() {
        if (UIManager.getLookAndFeel() !is MetalLookAndFeel) return super.updateUI()
        setUI(object : MetalComboBoxUI() {
            override fun createArrowButton(): JButton = object : BasicArrowButton(SwingConstants.SOUTH) {
                override fun getMinimumSize() = preferredSize
            }
            // The open list is as wide as its widest entry, at least as wide as the box; as the platform's
            // popup list is new at each opening, a cell width fixed for the entries of an earlier opening is dropped.
            override fun createPopup(): ComboPopup = object : BasicComboPopup(comboBox) {
                override fun show() { list.fixedCellWidth = -1; super.show() }
                override fun computePopupBounds(px: Int, py: Int, pw: Int, ph: Int): Rectangle =
                    super.computePopupBounds(px, py, maxOf(pw, list.preferredSize.width), ph)
            }
        })
    }

    private var swingPopup = true
    private var fixedWidth = -1

    fun setSwingPopup(isSwingPopup: Boolean) { swingPopup = isSwingPopup }
    fun isSwingPopup(): Boolean = swingPopup

    fun setMinimumAndPreferredWidth(width: Int) { fixedWidth = width }

    override fun getPreferredSize(): Dimension {
        val d = super.getPreferredSize()
        return if (fixedWidth > 0 && !isPreferredSizeSet) Dimension(fixedWidth, d.height) else d
    }

    override fun getMinimumSize(): Dimension {
        val d = super.getMinimumSize()
        return if (fixedWidth > 0 && !isMinimumSizeSet) Dimension(fixedWidth, d.height) else d
    }

    @Suppress("UNCHECKED_CAST")
    val item: E? get() = selectedItem as E?
}
