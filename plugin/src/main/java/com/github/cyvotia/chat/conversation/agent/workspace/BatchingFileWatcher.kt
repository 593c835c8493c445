/*
 * Collects file created, changed and deleted notifications for one workspace and publishes them in
 * timed batches. Each callback launches a coroutine that queues an event in an unbounded channel
 * under a mutex. A loop started at construction drains that channel under the same mutex after
 * each interval, groups the events by URI and dedupes them. It sends one change event only when
 * something remains.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.CHANGED
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.CREATED
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.DELETED
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration

internal data class BatchingFileWatcher(
    private val log: Logger,
    private val workspace: Workspace,
    private val changePublisher: WorkspaceFileWatcherChangePublisher,
    private val publishInterval: Duration
) : FileWatcher {
    private val scope = CoroutineScope("BatchingFileWatcher", Dispatchers.IO)
    /**
     * Unlimited capacity means send never suspends, so events build up between publishes without
     * blocking.
     */
    private val events = Channel<WatchedFileEvent>(Channel.UNLIMITED)
    /**
     * Keeps new events out of the channel while a drain is in progress.
     */
    private val eventsMutex = Mutex()

    init {
        // Start the publisher immediately as it's supposed to run for the lifetime of the scope
        scope.launch {
            while (isActive) {
                // The wait comes first, so the first batch goes out one interval after
                // construction.
                delay(publishInterval)
                publishChanges()
            }
        }
    }

    override fun onFileCreated(file: WorkspaceFile) {
        add(events, file, CREATED)
    }

    override fun onFileChanged(file: WorkspaceFile) {
        add(events, file, CHANGED)
    }

    override fun onFileDeleted(file: WorkspaceFile) {
        add(events, file, DELETED)
    }

    private fun add(channel: Channel<WatchedFileEvent>, file: WorkspaceFile, type: WatchedFileChangeType) =
        scope.launch {
            eventsMutex.withLock {
                channel.send(WatchedFileEvent(file.uri, type))
            }
        }

    private suspend fun publishChanges() {
        eventsMutex.withLock {
            try {
                val fileEvents = DedupedWatchedFileEvents()
                // Takes only events already buffered and stops once the channel is empty.
                while (!events.isEmpty) {
                    fileEvents.add(events.receive())
                }
                // For example, CREATED, CHANGED, then DELETED on one URI publish as DELETED
                // followed by CREATED.
                fileEvents.toList().let {
                    if (it.isNotEmpty()) {
                        changePublisher.publishChange(WatchedFilesChangeEvent(workspace.uri, it))
                    }
                }
            } catch (e: Throwable) {
                log.warn("error attempting to publish watched file changes", e)
            }
        }
    }
}
