// Stand-in for the IntelliJ Platform's CheckboxTreeListener: a plain host implementation, not the real platform.
package com.intellij.ui

/** Told when a node of a [CheckboxTree] is checked or unchecked. */
interface CheckboxTreeListener : java.util.EventListener {
    fun nodeStateChanged(node: CheckedTreeNode) {}
    fun beforeNodeStateChanged(node: CheckedTreeNode) {}
    fun mouseDoubleClicked(node: CheckedTreeNode) {}
}
