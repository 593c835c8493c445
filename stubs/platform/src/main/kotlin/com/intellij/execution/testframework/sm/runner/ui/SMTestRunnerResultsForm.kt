// Stand-in for the IntelliJ Platform's SMTestRunnerResultsForm: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/** The results view of a test run: its tree of suites and tests, and the selected test's failure message and stack trace. */
open class SMTestRunnerResultsForm(val testsRootNode: SMTestProxy.SMRootTestProxy) : JPanel(BorderLayout()) {
    private val details = JTextArea().apply { isEditable = false }
    val tree = JTree(node(testsRootNode)).apply {
        isRootVisible = false
        for (i in 0 until rowCount) expandRow(i)
        addTreeSelectionListener { e ->
            val test = (e.path.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? Node
            details.text = listOfNotNull(test?.proxy?.errorMessage, test?.proxy?.stacktrace).joinToString("\n")
        }
    }

    init {
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), JScrollPane(details)).apply { resizeWeight = 0.4 }, BorderLayout.CENTER)
    }

    private class Node(val proxy: SMTestProxy) {
        override fun toString(): String = proxy.name + when (proxy.magnitudeInfo) {
            TestStateInfo.Magnitude.FAILED_INDEX -> " (failed)"
            TestStateInfo.Magnitude.ERROR_INDEX -> " (error)"
            TestStateInfo.Magnitude.IGNORED_INDEX -> " (ignored)"
            else -> ""
        }
    }

    private fun node(proxy: SMTestProxy): DefaultMutableTreeNode =
        DefaultMutableTreeNode(Node(proxy)).apply { proxy.children.forEach { add(node(it)) } }
}
