// Stand-in for the IntelliJ Platform's TreeUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui.tree

import javax.swing.JTree

object TreeUtil {
    @JvmStatic fun expandAll(tree: JTree) {
        var row = 0
        while (row < tree.rowCount) { tree.expandRow(row); row++ }
    }
}
