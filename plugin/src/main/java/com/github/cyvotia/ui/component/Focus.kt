package com.github.cyvotia.ui.component

import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.SwingUtilities

/** True when the focus owner is [component] or lies inside it. */
fun isChildFocused(component: Component): Boolean {
    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false
    return owner === component || SwingUtilities.isDescendingFrom(owner, component)
}
