// Stand-in for the IntelliJ Platform's Tree: a plain host implementation, not the real platform.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel
import javax.swing.tree.TreeNode

/** The platform's JTree. */
open class Tree : JTree {
    constructor() : super(DefaultTreeModel(DefaultMutableTreeNode()))
    constructor(model: TreeModel) : super(model)
    constructor(root: TreeNode) : super(DefaultTreeModel(root))
}
