/*
 * Serves watched-files requests as a single shared instance. As soon as the instance is built, it
 * registers getWatchedFiles with the request listener. Each request finds its workspace by URI,
 * lists the filtered files, and starts watching with a BatchingFileWatcher that sends changes
 * through changePublisher at the set interval. The request then gets back the listed file URIs.
 * Nothing is served until init has been called once.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.github.cyvotia.chat.conversation.agent.workspace.lsp.LspWorkspaceFileWatcherChangePublisher
import com.github.cyvotia.chat.conversation.agent.workspace.lsp.LspWorkspaceFileWatcherRequestListener
import com.github.cyvotia.chat.conversation.agent.workspace.project.ProjectWorkspaceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class WorkspaceFileWatcher private constructor(
    private val log: Logger,
    private val workspaceService: WorkspaceService,
    private val requestListener: WorkspaceFileWatcherRequestListener,
    private val changePublisher: WorkspaceFileWatcherChangePublisher,
    private val changePublishInterval: Duration,
) {
    init {
        // The function reference is registered here, so requests can reach getWatchedFiles as soon
        // as the constructor finishes.
        requestListener.init(::getWatchedFiles)
    }

    /**
     * If no workspace matches the URI, the request gets an empty list and no watching is started.
     */
    internal fun getWatchedFiles(request: GetWatchedFilesRequest): GetWatchedFilesResponse {
        val workspace = workspaceService.getWorkspace(request.workspaceUri)
            ?: return GetWatchedFilesResponse(emptyList())

        val workspaceFiles = workspace
            .getFiles(
                excludeGitignoredFiles = request.excludeGitignoredFiles,
                excludeIdeIgnoredFiles = request.excludeIdeIgnoredFiles,
            )

        // A new BatchingFileWatcher is built for every request. For a ProjectWorkspace, only the
        // watcher from that instance's first call is ever subscribed.
        workspace
            .watchFiles(
                excludeGitignoredFiles = request.excludeGitignoredFiles,
                excludeIdeIgnoredFiles = request.excludeIdeIgnoredFiles,
                fileWatcher = BatchingFileWatcher(
                    log = log,
                    workspace = workspace,
                    changePublisher = changePublisher,
                    publishInterval = changePublishInterval,
                ),
            )

        // The response holds only URIs, in the order the workspace listed them.
        return GetWatchedFilesResponse(workspaceFiles.map { it.uri })
    }

    companion object {
        /**
         * This is read and written only inside the synchronized block in init.
         */
        private var instance: WorkspaceFileWatcher? = null

        /**
         * The defaults connect the watcher to the LSP request listener and publisher and to the
         * project workspace service, with changes published every 3 seconds.
         */
        fun init(
            log: Logger = GitHubLogger(WorkspaceFileWatcher::class.java),
            workspaceService: WorkspaceService = ProjectWorkspaceService(),
            requestListener: WorkspaceFileWatcherRequestListener = LspWorkspaceFileWatcherRequestListener,
            changePublisher: WorkspaceFileWatcherChangePublisher = LspWorkspaceFileWatcherChangePublisher,
            changePublishInterval: Duration = 3.seconds,
        ): WorkspaceFileWatcher {
            // Only the first call creates the watcher; later calls return the existing one.
            return synchronized(this) {
                instance ?: WorkspaceFileWatcher(
                    log,
                    workspaceService,
                    requestListener,
                    changePublisher,
                    changePublishInterval,
                ).also { instance = it }
            }
        }
    }
}
