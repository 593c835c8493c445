/*
 * Builds and updates the Swing tree that lists the coding agent's jobs under a hidden root whose
 * children are pull request nodes or one message node. refreshJobsTree replaces everything, while
 * updateJobsTree reuses nodes by pull request number so loaded file lists and expansion survive a
 * poll, after asking StatusChangeManager which jobs changed. Each new pull request node starts
 * with a dummy child; handlePRExpansion swaps it for a loading message, fetches files on the IO
 * dispatcher and fills them in on the EDT. The renderer bolds jobs that StatusChangeManager marks
 * as updated.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubChangedFile
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentJobsResponse
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import java.awt.Font
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The jobs tree: one node per pull request with its status, its changed files loaded when expanded,
 * or a single message node. Used on the EDT.
 */
class TreeManager(
    private val project: Project,
    private val statusManager: StatusChangeManager,
    private val coroutineScope: CoroutineScope,
) {
    private val root = DefaultMutableTreeNode()
    private val model = DefaultTreeModel(root)

    val tree: Tree = Tree(model).apply {
        // With the root hidden, pull request and message nodes show as top-level rows, and root
        // handles give them expand arrows.
        isRootVisible = false
        showsRootHandles = true
        cellRenderer = JobCellRenderer()
    }

    fun displayMessage(message: String) {
        root.removeAllChildren()
        root.add(DefaultMutableTreeNode(message))
        // Children were changed on the nodes directly, so the model must be reloaded for the tree
        // to see them.
        model.reload()
    }

    fun refreshJobsTree(response: CodingAgentJobsResponse) {
        root.removeAllChildren()
        // An empty response shows a single no-jobs row; the forEach below then adds nothing.
        if (response.pullRequests.isEmpty()) {
            root.add(DefaultMutableTreeNode(Constants.NO_JOBS_MESSAGE))
        }
        response.pullRequests.forEach { root.add(pullRequestNode(it)) }
        model.reload()
    }

    /** Applies a poll: keeps the nodes (and loaded files) of known jobs, adds new ones, drops gone ones. */
    fun updateJobsTree(response: CodingAgentJobsResponse, onIconUpdate: () -> Unit) {
        // Recorded before the rebuild so that, when reload repaints, the renderer already sees the
        // new updated marks and bolds those rows.
        val changed = statusManager.recordStatusChanges(response.pullRequests)
        // Message rows are skipped; if two nodes shared a number, associateBy keeps the last one.
        val existing = root.children().toList().filterIsInstance<DefaultMutableTreeNode>()
            .filter { it.userObject is GitHubPullRequest }
            .associateBy { (it.userObject as GitHubPullRequest).number }
        // Expansion must be read before the children are removed, because reload drops the tree's
        // expanded paths.
        val expanded = existing.filterValues { tree.isExpanded(TreePath(it.path)) }.keys
        root.removeAllChildren()
        if (response.pullRequests.isEmpty()) {
            root.add(DefaultMutableTreeNode(Constants.NO_JOBS_MESSAGE))
        }
        for (pr in response.pullRequests) {
            // A kept node only gets the new pull request object, so its row text shows the new
            // title and status while its loaded files or dummy child stay; for example job 12,
            // expanded with its files, comes back with the same files.
            root.add(existing[pr.number]?.apply { userObject = pr } ?: pullRequestNode(pr))
        }
        model.reload()
        // Re-expands by number after reload, since the old expanded paths were lost.
        root.children().toList().filterIsInstance<DefaultMutableTreeNode>()
            .filter { (it.userObject as? GitHubPullRequest)?.number in expanded }
            .forEach { tree.expandPath(TreePath(it.path)) }
        // Only a status change of an already known job triggers the icon update; newly appearing
        // jobs do not.
        if (changed) onIconUpdate()
    }

    /** Loads the changed files of a pull request the first time its node is expanded. */
    fun handlePRExpansion(
        node: DefaultMutableTreeNode,
        pr: GitHubPullRequest,
        loadFiles: suspend (GitHubPullRequest) -> Result<List<GitHubChangedFile>>,
    ) {
        // Only a node with exactly one child can still hold the dummy; anything else returns here.
        val placeholder = node.firstOrNull() ?: return
        // A second expansion while loading, or after a load, finds another child, so files load
        // once per node; a failure message stays and is not retried.
        if (placeholder.userObject != Constants.TREE_DUMMY_CHILD) return
        placeholder.userObject = Constants.LOADING_FILES_MESSAGE
        model.nodeChanged(placeholder)
        // The agent call runs on the IO dispatcher so the EDT is not blocked; all tree changes go
        // back to the EDT below.
        coroutineScope.launch(Dispatchers.IO) {
            val result = loadFiles(pr)
            withContext(Dispatchers.EDT) {
                node.removeAllChildren()
                result
                    .onSuccess { files ->
                        if (files.isEmpty()) node.add(DefaultMutableTreeNode(Constants.NO_FILES_MESSAGE))
                        // Created with allowsChildren false so file rows are leaves without expand
                        // handles.
                        files.forEach { node.add(DefaultMutableTreeNode(it, false)) }
                    }.onFailure { error ->
                        node.add(DefaultMutableTreeNode(Constants.FAILED_TO_LOAD_PREFIX + (error.message ?: "")))
                    }
                // The node's children were replaced, so the whole subtree is refreshed rather than
                // single rows.
                model.nodeStructureChanged(node)
            }
        }
    }

    /**
     * Returns the only child, or null when there are none or several.
     */
    private fun DefaultMutableTreeNode.firstOrNull(): DefaultMutableTreeNode? =
        if (childCount == 1) getChildAt(0) as? DefaultMutableTreeNode else null

    /**
     * The dummy child makes the node non-leaf, so the tree shows an expand handle before any files
     * are loaded.
     */
    private fun pullRequestNode(pr: GitHubPullRequest): DefaultMutableTreeNode =
        DefaultMutableTreeNode(pr).apply { add(DefaultMutableTreeNode(Constants.TREE_DUMMY_CHILD)) }

    private fun statusText(status: CopilotWorkingStatus?): String = when (status) {
        CopilotWorkingStatus.IN_PROGRESS -> Constants.STATUS_IN_PROGRESS
        CopilotWorkingStatus.DONE -> Constants.STATUS_DONE
        CopilotWorkingStatus.ERROR -> Constants.STATUS_ERROR
        CopilotWorkingStatus.NOT_COPILOT_ISSUE -> Constants.STATUS_NOT_COPILOT_ISSUE
        // A status the plugin does not know shows as unknown.
        null -> Constants.STATUS_UNKNOWN
    }

    /** The row text of a tree node: a job with its status, a changed file, or a message. */
    fun textOf(value: Any?): String = when (val item = (value as? DefaultMutableTreeNode)?.userObject) {
        is GitHubPullRequest ->
            (if (item.draft) Constants.DRAFT_PREFIX else "") +
                "#${item.number} ${item.title} (${item.repository.owner.login}/${item.repository.name}) - ${statusText(item.copilotWorkStatus)}"
        is GitHubChangedFile -> item.filename + (item.status?.let { " ($it)" } ?: "")
        else -> item?.toString() ?: ""
    }

    private inner class JobCellRenderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
        ): Component {
            // Passes the row text instead of the node, so the default renderer draws textOf's
            // string.
            super.getTreeCellRendererComponent(tree, textOf(value), selected, expanded, leaf, row, hasFocus)
            val pr = (value as? DefaultMutableTreeNode)?.userObject as? GitHubPullRequest
            // The renderer component is reused for every row, so the font is set on each call, not
            // only for updated jobs.
            font = tree.font.deriveFont(if (pr != null && statusManager.isUpdated(pr.number)) Font.BOLD else Font.PLAIN)
            // Rows that are not jobs get a null tooltip, clearing one left from an earlier row.
            toolTipText = pr?.htmlUrl
            return this
        }
    }
}
