// Stand-in for the IntelliJ Platform's CheckboxTreeBase: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.ui.treeStructure.Tree
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer

/**
 * A tree of [CheckedTreeNode]s, each drawn with a check box; a click on the box or Space toggles
 * it, applies the [CheckPolicy] to children and parents, and tells the [CheckboxTreeListener]s.
 */
open class CheckboxTreeBase @JvmOverloads constructor(
    cellRenderer: CheckboxTreeCellRendererBase = CheckboxTreeCellRendererBase(),
    root: CheckedTreeNode? = null,
    private val checkPolicy: CheckPolicy = DEFAULT_POLICY,
) : Tree(DefaultTreeModel(root ?: CheckedTreeNode())) {

    class CheckPolicy(
        @JvmField val checkChildrenWithCheckedParent: Boolean,
        @JvmField val uncheckChildrenWithUncheckedParent: Boolean,
        @JvmField val checkParentWithCheckedChild: Boolean,
        @JvmField val uncheckParentWithUncheckedChild: Boolean,
    )

    private val listeners = CopyOnWriteArrayList<CheckboxTreeListener>()

    init {
        setCellRenderer(cellRenderer)
        isRootVisible = false
        showsRootHandles = true
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val row = getRowForLocation(e.x, e.y)
                if (row < 0) return
                val node = getPathForRow(row)?.lastPathComponent as? CheckedTreeNode ?: return
                val bounds = getRowBounds(row) ?: return
                val boxWidth = cellRenderer.checkbox.preferredSize.width
                if (e.clickCount == 2) { listeners.forEach { it.mouseDoubleClicked(node) }; return }
                if (e.x - bounds.x in 0..boxWidth && node.isEnabled) toggle(node)
            }
        })
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode != KeyEvent.VK_SPACE) return
                val nodes = selectionPaths?.mapNotNull { it.lastPathComponent as? CheckedTreeNode } ?: return
                for (n in nodes) if (n.isEnabled) toggle(n)
                e.consume()
            }
        })
    }

    private fun toggle(node: CheckedTreeNode) = setNodeState(node, !node.isChecked)

    /** Sets [node]'s state, applies the check policy and tells the listeners. */
    fun setNodeState(node: CheckedTreeNode, checked: Boolean) {
        if (node.isChecked == checked) return
        listeners.forEach { it.beforeNodeStateChanged(node) }
        node.isChecked = checked
        listeners.forEach { it.nodeStateChanged(node) }
        if (checked && checkPolicy.checkChildrenWithCheckedParent || !checked && checkPolicy.uncheckChildrenWithUncheckedParent) {
            for (i in 0 until node.childCount) (node.getChildAt(i) as? CheckedTreeNode)?.let { setNodeState(it, checked) }
        }
        val parent = node.parent as? CheckedTreeNode
        if (parent != null && parent.parent != null) {
            val siblings = (0 until parent.childCount).mapNotNull { parent.getChildAt(it) as? CheckedTreeNode }
            if (checked && checkPolicy.checkParentWithCheckedChild && siblings.all { it.isChecked }) setNodeState(parent, true)
            if (!checked && checkPolicy.uncheckParentWithUncheckedChild) setNodeState(parent, false)
        }
        repaint()
    }

    fun addCheckboxTreeListener(listener: CheckboxTreeListener) { listeners += listener }
    fun removeCheckboxTreeListener(listener: CheckboxTreeListener) { listeners -= listener }

    /** Draws a check box and a [textRenderer] for each node; subclasses fill the text in [customizeRenderer]. */
    open class CheckboxTreeCellRendererBase @JvmOverloads constructor(opaque: Boolean = true) : JPanel(BorderLayout()), TreeCellRenderer {
        val checkbox: JCheckBox = JCheckBox()
        val textRenderer: SimpleColoredComponent = SimpleColoredComponent()
        /** When true, a node's box shows its own state only. */
        @JvmField protected var myIgnoreInheritance: Boolean = false

        init {
            isOpaque = opaque
            checkbox.isOpaque = false
            add(checkbox, BorderLayout.WEST)
            add(textRenderer, BorderLayout.CENTER)
        }

        override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
            textRenderer.clear()
            checkbox.isEnabled = true
            val node = value as? CheckedTreeNode
            checkbox.isVisible = node != null
            if (node != null) {
                // This stub's plain check box shows only the node's own state, and nothing here
                // reads myIgnoreInheritance. The platform renderer uses a three-state box that
                // shows a parent with mixed children as partly checked unless inheritance is
                // ignored.
                checkbox.isSelected = node.isChecked
                checkbox.isEnabled = node.isEnabled && tree.isEnabled
            }
            background = if (selected) javax.swing.UIManager.getColor("Tree.selectionBackground") else tree.background
            textRenderer.foreground = if (selected) javax.swing.UIManager.getColor("Tree.selectionForeground") ?: tree.foreground else tree.foreground
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
            return this
        }

        open fun customizeRenderer(tree: JTree?, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
            if (value != null) textRenderer.append(value.toString())
        }
    }

    companion object {
        @JvmField val DEFAULT_POLICY = CheckPolicy(true, true, false, true)
    }
}
