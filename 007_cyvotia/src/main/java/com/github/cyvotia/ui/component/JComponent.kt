package com.github.cyvotia.ui.component

import com.intellij.util.ui.JBInsets

import java.awt.Dimension
import java.awt.Font

import javax.swing.JComponent
import javax.swing.border.Border

/**
 * Each default reads the current value, so callers can change one dimension and keep the other.
 */
fun JComponent.minimumSize(width: Int = this.minimumSize.width, height: Int = this.minimumSize.height): JComponent {
    this.minimumSize = Dimension(width, height)
    return this
}

fun JComponent.preferredSize(width: Int = this.preferredSize.width, height: Int = this.preferredSize.height): JComponent {
    this.preferredSize = Dimension(width, height)
    return this
}

fun JComponent.maximumSize(width: Int = this.maximumSize.width, height: Int = this.maximumSize.height): JComponent {
    this.maximumSize = Dimension(width, height)
    return this
}

fun JComponent.font(font: Font): JComponent {
    this.font = font
    return this
}

/**
 * Passing null removes any border from the component.
 */
fun JComponent.border(border: Border?): JComponent {
    this.border = border
    return this
}

fun JComponent.removeInsets(): JComponent {
    // Returns the same component so calls can be chained.
    JBInsets.removeFrom(this.size, this.insets)
    return this
}
