// Stand-in for the IntelliJ Platform's CheckedTreeNode: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.tree.DefaultMutableTreeNode

/** A tree node with a check state. */
open class CheckedTreeNode @JvmOverloads constructor(userObject: Any? = null) : DefaultMutableTreeNode(userObject) {
    @JvmField protected var checked: Boolean = true
    var isChecked: Boolean
        get() = checked
        set(value) { checked = value }
    var isEnabled: Boolean = true
}
