/*
 * Shows a two-level checkbox tree of MCP servers and their tools, fills it from the stored
 * approval settings, and writes every shown checkbox back to those settings when the user saves.
 * The constructor builds the tree with a custom renderer and a listener, then calls
 * loadFromStorage, then DialogWrapper's init(), which builds the panel around the tree. The
 * renderer and the listener both treat a checked server as covering its tools: tool rows are
 * greyed and their checkbox disabled, and tool toggles are undone. Cancel writes nothing; only
 * doOKAction calls applyToStorage.
 */
package com.github.cyvotia.settings.mcp

import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.CheckboxTreeListener
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

class McpToolAutoApproveDialog(project: Project?) : DialogWrapper(project) {
    /**
     * Hidden root whose direct children are server nodes, each holding tool nodes. loadFromStorage
     * and applyToStorage both walk this two-level structure.
     */
    private val rootNode = CheckedTreeNode("MCP Servers")
    private val tree: CheckboxTree

    // Data classes for the tree
    private data class ServerNodeData(val serverName: String) {
        override fun toString() = serverName
    }

    /**
     * The server name is stored on each tool node so that applyToStorage can write the tool
     * without looking at its parent.
     */
    private data class ToolNodeData(val toolName: String, val serverName: String) {
        override fun toString() = toolName
    }

    init {
        title = "MCP Tool Auto-approve"
        setOKButtonText("Save")

        // The CheckPolicy with all four flags false keeps servers and tools independent. Checking
        // a server neither checks nor unchecks its tools, and a tool's state never changes its
        // server.
        tree = CheckboxTree(
            object : CheckboxTree.CheckboxTreeCellRenderer() {
                init {
                    // Makes each checkbox show its own node's checked state rather than a state
                    // derived from its children.
                    myIgnoreInheritance = true
                }

                override fun customizeRenderer(
                    treeView: JTree?, value: Any?, selected: Boolean,
                    expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
                ) {
                    // Both data types sit on CheckedTreeNode, so any other value gets no custom
                    // text.
                    if (value !is CheckedTreeNode) return

                    val userObject = value.userObject
                    when (userObject) {
                        is ServerNodeData -> {
                            textRenderer.append(
                                userObject.serverName,
                                SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
                            )
                            textRenderer.append(" (MCP Server)", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                        }
                        is ToolNodeData -> {
                            // A tool's look depends on its parent's checkbox. This is why the
                            // listener repaints the children whenever a server changes.
                            val serverNode = value.parent as? CheckedTreeNode
                            val isServerChecked = serverNode?.isChecked == true
                            val attrs = if (isServerChecked)
                                SimpleTextAttributes.GRAYED_ATTRIBUTES
                            else
                                SimpleTextAttributes.REGULAR_ATTRIBUTES
                            textRenderer.append(userObject.toolName, attrs)
                        }
                    }

                    // Disable checkbox if server is approved
                    if (userObject is ToolNodeData) {
                        val serverNode = value.parent as? CheckedTreeNode
                        if (serverNode?.isChecked == true) {
                            checkbox.isEnabled = false
                        }
                    }
                }
            },
            rootNode,
            CheckboxTreeBase.CheckPolicy(false, false, false, false)
        )

        // With the root hidden, servers appear as top-level rows; the root handles keep their
        // expand and collapse arrows.
        tree.isRootVisible = false
        tree.showsRootHandles = true

        // Handle server checkbox changes
        tree.addCheckboxTreeListener(object : CheckboxTreeListener {
            override fun nodeStateChanged(node: CheckedTreeNode) {
                val userObject = node.userObject
                if (userObject is ServerNodeData) {
                    // Server node checkbox changed
                    val model = tree.model as DefaultTreeModel
                    // Repaints the server row so the renderer runs again with its new checked
                    // state.
                    model.nodeChanged(node)

                    // Update child nodes' appearance
                    for (i in 0 until node.childCount) {
                        val child = node.getChildAt(i) as? CheckedTreeNode
                        if (child != null) {
                            model.nodeChanged(child)
                        }
                    }

                    // Collapse if checked, expand if unchecked
                    val treePath = TreePath(model.getPathToRoot(node))
                    // Checking a server hides its now-irrelevant tools, and unchecking it shows
                    // them again for individual choice.
                    if (node.isChecked) {
                        tree.collapsePath(treePath)
                    } else {
                        tree.expandPath(treePath)
                    }
                } else if (userObject is ToolNodeData) {
                    // Tool changes are ignored while the server is approved
                    val serverNode = node.parent as? CheckedTreeNode
                    // For example, if the server is checked and the user checks a tool, the tool
                    // is set back to unchecked, so its state stays as it was.
                    if (serverNode?.isChecked == true) {
                        // Revert the change
                        node.isChecked = !node.isChecked
                    }
                }
            }
        })

        // Runs after the tree is created and before init(), so the panel built in
        // createCenterPanel already holds the loaded nodes.
        loadFromStorage()
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        // The size is scaled through JBUI so the dialog keeps its proportions on HiDPI screens.
        panel.preferredSize = Dimension(JBUI.scale(500), JBUI.scale(400))
        panel.border = JBUI.Borders.empty(4)
        panel.add(JBScrollPane(tree), BorderLayout.CENTER)
        return panel
    }

    override fun doOKAction() {
        // Settings are written before the dialog closes.
        applyToStorage()
        super.doOKAction()
    }

    private fun loadFromStorage() {
        rootNode.removeAllChildren()

        val settings = CopilotApplicationSettings.settings()
        val mcpToolsService = MCPToolsService.getInstance()
        // Takes the service's current list once; servers or tools added later do not appear until
        // the dialog is opened again.
        val allServers = mcpToolsService.mcpTools.value

        allServers.sortedBy { it.name }.forEach { server ->
            val serverName = server.name
            val serverNode = CheckedTreeNode(ServerNodeData(serverName))

            server.tools.sortedBy { it.name }.forEach { tool ->
                val toolNode = CheckedTreeNode(ToolNodeData(tool.name, serverName))
                // A tool's own approval is read separately from its server's, so a tool keeps its
                // own checkbox state when its server is checked.
                toolNode.isChecked = settings.isMcpToolIndividuallyApproved(serverName, tool.name)
                serverNode.add(toolNode)
            }

            // Set server checkbox state
            serverNode.isChecked = settings.isMcpServerApproved(serverName)

            rootNode.add(serverNode)
        }

        (tree.model as DefaultTreeModel).reload()
        // Expands everything, then collapses approved servers. This gives the same layout the
        // listener produces after a user checks a server.
        TreeUtil.expandAll(tree)

        // Collapse approved servers
        for (i in 0 until rootNode.childCount) {
            val serverNode = rootNode.getChildAt(i) as? CheckedTreeNode ?: continue
            if (serverNode.isChecked) {
                val treePath = TreePath((tree.model as DefaultTreeModel).getPathToRoot(serverNode))
                tree.collapsePath(treePath)
            }
        }
    }

    private fun applyToStorage() {
        val settings = CopilotApplicationSettings.settings()

        for (i in 0 until rootNode.childCount) {
            val serverNode = rootNode.getChildAt(i) as? CheckedTreeNode ?: continue
            val serverData = serverNode.userObject as? ServerNodeData ?: continue
            val serverName = serverData.serverName

            // Every shown server is written as approved or revoked. Servers that the service did
            // not list stay unchanged.
            if (serverNode.isChecked) {
                settings.approveMcpServer(serverName)
            } else {
                settings.revokeMcpServer(serverName)
            }

            for (j in 0 until serverNode.childCount) {
                val toolNode = serverNode.getChildAt(j) as? CheckedTreeNode ?: continue
                val toolData = toolNode.userObject as? ToolNodeData ?: continue

                // Tool states are written even under an approved server, so individual choices
                // survive a later revoke of that server.
                if (toolNode.isChecked) {
                    settings.approveMcpTool(toolData.serverName, toolData.toolName)
                } else {
                    settings.revokeMcpTool(toolData.serverName, toolData.toolName)
                }
            }
        }
    }
}
