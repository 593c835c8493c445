/*
 * Shows the project's coding-agent pull requests as a tree in a tool window panel, using
 * GitHubCodingAgentJobsService for data. Construction wires the tree listeners, starts status
 * polling that calls notifyJobUpdates, installs the tool window activation listener and then runs
 * an initial refreshJobs. A full refresh rebuilds the tree and resets the last known statuses in
 * statusManager. A polling update passes results to updateJobsTree with a callback that shows a
 * badge, and it is skipped while refreshingJobs is set. Service calls run on Dispatchers.IO, and
 * their results are applied on the EDT.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubCodingAgentJobsService
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GitHubCodingAgentJobsView(
    private val project: Project,
    private val toolWindow: ToolWindow,
    private val coroutineScope: CoroutineScope,
    private val log: Logger = GitHubLogger(GitHubCodingAgentJobsView::class.java),
) : Disposable {
    /**
     * Looked up from the project on first access rather than at construction.
     */
    private val service: GitHubCodingAgentJobsService by lazy {
        GitHubCodingAgentJobsService.getInstance(project)
    }

    private val statusManager = StatusChangeManager(project, log)

    private val treeManager = TreeManager(project, statusManager, coroutineScope)

    private val pollingManager: PollingManager = PollingManager(coroutineScope, log)

    private val toolWindowIconManager = ToolWindowIconManager(project, toolWindow)

    /**
     * Set by refreshJobs and read by notifyJobUpdates, which the polling callback may invoke from
     * another thread, so the write has to be visible across threads.
     */
    @Volatile
    private var refreshingJobs = false

    val panel: JPanel by lazy { createMainPanel() }

    /**
     * refreshJobs runs last, so the first full load starts only after the tree listeners, polling
     * and icon listener are in place.
     */
    init {
        setupTree()

        pollingManager.startStatusPolling(
            onUpdate = {
                notifyJobUpdates()
            },
        )

        toolWindowIconManager.installToolWindowActivationListener(this)

        refreshJobs()
    }

    private fun setupTree() {
        val tree = treeManager.tree

        tree.addMouseListener(
            object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    // Checked on both press and release because Swing platforms differ on which
                    // mouse event counts as the popup trigger.
                    if (e.isPopupTrigger) {
                        showContextMenu(e)
                    }
                }

                override fun mouseReleased(e: MouseEvent) {
                    if (e.isPopupTrigger) {
                        showContextMenu(e)
                    }
                }
            },
        )

        tree.addTreeExpansionListener(
            object : TreeExpansionListener {
                override fun treeExpanded(event: TreeExpansionEvent) {
                    handleTreeExpansion(event)
                }

                override fun treeCollapsed(event: TreeExpansionEvent) {
                }
            },
        )
    }

    /**
     * Only nodes holding a GitHubPullRequest load anything. The lambda fetches that PR's changed
     * files by number, owner login and repository name, and treeManager decides when to call it.
     */
    private fun handleTreeExpansion(event: TreeExpansionEvent) {
        val node = event.path.lastPathComponent as? DefaultMutableTreeNode ?: return
        val pr = node.userObject as? GitHubPullRequest ?: return

        // Loads the changed files of the expanded pull request
        treeManager.handlePRExpansion(node, pr) { pullRequest ->
            service.listChangedFiles(
                pullRequest.number,
                pullRequest.repository.owner.login,
                pullRequest.repository.name,
            )
        }
    }

    private fun createMainPanel(): JPanel {
        val scrollPane = JBScrollPane(treeManager.tree).apply {
            border = JBUI.Borders.empty()
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }

        return JPanel(BorderLayout()).apply {
            add(scrollPane, BorderLayout.CENTER)
        }
    }

    private fun showContextMenu(e: MouseEvent) {
        val tree = treeManager.tree
        val path = tree.getPathForLocation(e.x, e.y) ?: return
        val selectedNode = path.lastPathComponent as DefaultMutableTreeNode
        val userObject = selectedNode.userObject

        if (userObject is GitHubPullRequest) {
            // Selects the clicked row so the menu visibly applies to that pull request.
            tree.selectionPath = path
            val actionGroup = DefaultActionGroup()

            createOpenInBrowserAction(userObject)?.let { actionGroup.add(it) }

            createCancelJobAction(userObject)?.let { actionGroup.add(it) }

            // A menu appears only if at least one action applies. For example, a PR with an empty
            // htmlUrl whose status is not IN_PROGRESS gets no menu at all.
            if (actionGroup.childrenCount > 0) {
                val popupMenu = ActionManager.getInstance().createActionPopupMenu("GitHubCodingAgentJobsView", actionGroup)
                popupMenu.component.show(tree, e.x, e.y)
            }
        }
    }

    /**
     * Offered only when the PR has a URL. Opening it also clears the PR's updated marker.
     */
    private fun createOpenInBrowserAction(pr: GitHubPullRequest): AnAction? = if (pr.htmlUrl.isNotEmpty()) {
        object : AnAction(Constants.MENU_OPEN_IN_BROWSER) {
            override fun actionPerformed(e: AnActionEvent) {
                BrowserUtil.open(pr.htmlUrl)
                clearUpdatedStatus(pr.number)
            }
        }
    } else {
        null
    }

    /**
     * Offered only for jobs whose status is IN_PROGRESS. Completed or idle jobs cannot be
     * cancelled from the menu.
     */
    private fun createCancelJobAction(pr: GitHubPullRequest): AnAction? = if (pr.copilotWorkStatus == CopilotWorkingStatus.IN_PROGRESS) {
        object : AnAction(Constants.MENU_CANCEL_JOB) {
            override fun actionPerformed(e: AnActionEvent) {
                cancelCodingAgentJob(pr)
                clearUpdatedStatus(pr.number)
            }
        }
    } else {
        null
    }

    private fun clearUpdatedStatus(prNumber: Int) {
        // Repaints only when markAsRead reports a change, so the tree redraws without the marker
        // and no repaint happens otherwise.
        if (statusManager.markAsRead(prNumber)) {
            treeManager.tree.repaint()
        }
    }

    /**
     * The poll-driven path. It never shows the loading message and never resets last known
     * statuses; it only hands results to updateJobsTree.
     */
    fun notifyJobUpdates() {
        // Skip polling updates while a full refresh is running
        if (refreshingJobs) return

        coroutineScope.launch(Dispatchers.IO) {
            service.searchCodingAgentJobs()
                .also {
                    // Tree and badge changes must happen on the Swing event thread, so the Result
                    // is unpacked inside the EDT context.
                    withContext(Dispatchers.EDT) {
                        it
                            .onSuccess { response ->
                                treeManager.updateJobsTree(
                                    response,
                                    onIconUpdate = {
                                        toolWindowIconManager.showNotificationBadge()
                                    },
                                )
                            }.onFailure { error ->
                                treeManager.displayMessage("Failed to load jobs: ${buildErrorMessage(error)}")
                            }
                    }
                }
        }
    }

    fun refreshJobs() {
        // The loading message replaces the tree contents right away, before the search starts.
        treeManager.displayMessage(Constants.LOADING_JOBS_MESSAGE)

        // Set before launching, so polls arriving while the search is in flight return early and
        // cannot overwrite the fresh tree.
        refreshingJobs = true

        coroutineScope.launch(Dispatchers.IO) {
            service
                .searchCodingAgentJobs()
                .also {
                    withContext(Dispatchers.EDT) {
                        it
                            .onSuccess { response ->
                                treeManager.refreshJobsTree(response)
                                // Stores the current statuses as the baseline against which later
                                // polling updates are compared.
                                statusManager.refreshLastKnownStatus(response.pullRequests)
                            }.onFailure { error ->
                                treeManager.displayMessage("Failed to load jobs: ${buildErrorMessage(error)}")
                            }

                        // Cleared after both success and failure, so polling resumes either way.
                        refreshingJobs = false
                    }
                }
        }
    }

    /**
     * Walks the cause chain for at most five levels and keeps each non-null message on its own
     * line. For example, a RuntimeException("fetch failed") caused by an IOException("timeout")
     * yields "fetch failed\ntimeout". If every message is null, the result is "Unknown error".
     */
    private fun buildErrorMessage(error: Throwable): String {
        val messages = mutableListOf<String>()
        var current: Throwable? = error
        var depth = 0
        val maxDepth = 5

        while (current != null && depth < maxDepth) {
            current.message?.let { messages.add(it) }
            current = current.cause
            depth++
        }

        return if (messages.isEmpty()) "Unknown error" else messages.joinToString("\n")
    }

    /**
     * Cancels by the PR's id, not its number. A failed Result and a thrown exception both end in
     * an error notification, with different fallback texts.
     */
    private fun cancelCodingAgentJob(pr: GitHubPullRequest) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val result =
                    service.cancelCodingAgentJob(
                        pr.id,
                        pr.repository.owner.login,
                        pr.repository.name,
                    )

                withContext(Dispatchers.EDT) {
                    result
                        .onSuccess {
                            showCancelJobSuccessMessage(pr)
                            // Reloads the whole list after a successful cancel, so the job's new
                            // status shows in the tree.
                            refreshJobs()
                        }.onFailure { error ->
                            val errorMessage = error.message ?: "Unknown error occurred"
                            showCancelJobErrorMessage(pr, errorMessage)
                        }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.EDT) {
                    showCancelJobErrorMessage(pr, e.message ?: "Unexpected error occurred")
                }
            }
        }
    }

    private fun showCancelJobSuccessMessage(pr: GitHubPullRequest) {
        CopilotNotificationUtils.showInfo(
            project,
            "Successfully canceled job for PR #${pr.number}: ${pr.title}",
            timeout = Constants.NOTIFICATION_TIMEOUT_MS,
        )
    }

    private fun showCancelJobErrorMessage(
        pr: GitHubPullRequest,
        errorMessage: String,
    ) {
        CopilotNotificationUtils.showError(
            project,
            "Failed to cancel job for PR #${pr.number}: $errorMessage",
            timeout = Constants.NOTIFICATION_TIMEOUT_MS,
        )
    }

    /**
     * Stops polling and disposes the icon manager. The coroutine scope is passed in, so it is not
     * cancelled here.
     */
    override fun dispose() {
        pollingManager.stopPolling()
        toolWindowIconManager.dispose()
    }
}
