// Stand-in for the IntelliJ Platform's CheckboxTree: a plain host implementation, not the real platform.
package com.intellij.ui

/** A [CheckboxTreeBase] whose renderer is a [CheckboxTreeCellRenderer]. */
open class CheckboxTree @JvmOverloads constructor(
    cellRenderer: CheckboxTreeCellRenderer,
    root: CheckedTreeNode?,
    checkPolicy: CheckPolicy = DEFAULT_POLICY,
) : CheckboxTreeBase(cellRenderer, root, checkPolicy) {

    abstract class CheckboxTreeCellRenderer @JvmOverloads constructor(opaque: Boolean = true) : CheckboxTreeCellRendererBase(opaque)
}
