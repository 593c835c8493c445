package com.github.cyvotia.ui.component

import com.intellij.util.ui.JBInsets

import java.awt.Component
import java.awt.Container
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
    this.size = this.size.also { JBInsets.removeFrom(it, this.insets) }
    return this
}

/**
 * Runs [action] on every descendant of this component (children, their children and so on), not on
 * the component itself.
 */
fun Component.inAllChildren(action: (Component) -> Unit) {
    if (this is Container) {
        for (child in components) {
            action(child)
            child.inAllChildren(action)
        }
    }
}

/**
 * Same as [Component.inAllChildren], with the component passed in.
 */
@JvmName("inAllChildrenOf")
fun inAllChildren(component: Component, action: (Component) -> Unit) {
    component.inAllChildren(action)
}

/**
 * Lays the component out again and repaints it, after its content or style changed.
 */
fun JComponent.update(): JComponent {
    revalidate()
    repaint()
    return this
}

fun JComponent.opaque(isOpaque: Boolean): JComponent {
    this.isOpaque = isOpaque
    return this
}
