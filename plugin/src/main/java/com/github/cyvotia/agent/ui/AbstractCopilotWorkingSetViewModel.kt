package com.github.cyvotia.agent.ui

import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Abstract base class for working set view models.
 *
 * This class contains the common logic shared between working set view models.
 *
 * Common functionality includes:
 * - Diff service access (both inline and built-in diff views)
 * - Items list management (add/remove/update)
 * - Event-based listener pattern
 * - Diff operations (show/accept/discard changes)
 * - Auto-approval mechanism
 * - File change tracking
 * - Diff statistics
 *
 * Subclasses can override:
 * - [shouldAddItem] - determines which files can be added to the working set
 * - [createItem] - creates the appropriate [Item] instance
 * - [onItemAdded] - handles type-specific initialization when an item is added
 */
abstract class AbstractCopilotWorkingSetViewModel(val project: Project) : Disposable {
    protected val diffService = DiffService.getInstance(project)
    protected val builtInDiffService = BuiltInDiffService.getInstance(project)
    protected val settings = CopilotApplicationSettings.settings()

    /**
     * Combined topic type for all working set events.
     */
    sealed class Topic<Listener> {
        /**
         * A single file is getting added into the working set.
         */
        data object ItemAdded : Topic<(file: VirtualFile) -> Unit>()

        /**
         * A file is getting removed from the working set.
         */
        data object ItemRemoved : Topic<(file: VirtualFile) -> Unit>()

        /**
         * A file in the working set is updated. If the new content doesn't have any changes, this event won't be
         * fired.
         */
        data object ItemUpdated : Topic<(file: VirtualFile, newContent: String) -> Unit>()

        /**
         * All unresolved changes for a single file is accepted or discarded.
         */
        data object ItemUpdateResolved : Topic<(file: VirtualFile) -> Unit>()

        /**
         * The number of items in the working set is changed.
         */
        data object ItemCountChanged : Topic<() -> Unit>()
    }

    /**
     * Represents an item in the working set.
     * Subclasses can override to add additional properties.
     */
    open class Item(val file: VirtualFile) {
        var updated = false
        var content: String? = null
    }

    /**
     * Items keep insertion order, and each file appears at most once.
     */
    protected var items = mutableListOf<Item>()
    protected var listeners = mutableMapOf<Topic<*>, MutableList<Any>>()
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * All [VirtualFile] objects in the working set.
     */
    val workingSetFiles: List<VirtualFile>
        get() = items.map { it.file }

    /**
     * Whether at least one item in the working set has pending updates.
     */
    val hasPendingUpdates: Boolean
        get() = items.any { it.updated }

    /**
     * The number of items in the working set.
     */
    val itemsCount: Int
        get() = items.size

    /**
     * Subscribes to the specified topic.
     *
     * The same listener is registered only once per topic.
     */
    fun <Listener> subscribe(topic: Topic<Listener>, listener: Listener) {
        // Listeners are stored untyped so that one map can hold every topic. Duplicates are
        // detected by equality, so two separate lambdas with the same body are both registered.
        val rawListener = listener as Any
        if (!listeners.containsKey(topic)) {
            listeners[topic] = mutableListOf(rawListener)
        } else {
            val listeners = listeners[topic]!!
            if (!listeners.contains(rawListener)) {
                listeners.add(rawListener)
            }
        }
    }

    /**
     * Returns the list of registered listeners of the specified topic.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <Listener : Any> getListener(topic: Topic<Listener>): List<Listener> {
        // This cast depends on subscribe storing under each topic only listeners of that topic's
        // type.
        return listeners[topic]?.map { it as Listener } ?: listOf()
    }

    /**
     * Subscribes to file changes.
     */
    private val fileEventConnection: MessageBusConnection =
        project.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun before(events: List<VFileEvent>) {
                events.forEach { event ->
                    val file = event.file ?: return@forEach
                    // Only deletions of files in project content are handled. This runs before the
                    // deletion, so the file is still valid here.
                    if (event is VFileDeleteEvent && project.index.isInContent(file)) {
                        // Removal and its listener callbacks are run on the EDT rather than on the
                        // VFS event thread.
                        runInEdt {
                            removeItem(file)
                        }
                    }
                }
            }
        })

    /**
     * Adds an item to the working set.
     *
     * If the file is already added, it won't be added again.
     * Subclasses can override [shouldAddItem] to add additional validation.
     */
    fun addItem(file: VirtualFile) {
        // The duplicate check comes first, so shouldAddItem is never called for a file that is
        // already present.
        if (items.none { it.file == file } && shouldAddItem(file)) {
            val newItem = createItem(file)
            // The item is added before onItemAdded and the events, so subclasses and listeners
            // find it in items.
            items.add(newItem)
            onItemAdded(file)
            getListener(Topic.ItemAdded).forEach { listener -> listener(file) }
            getListener(Topic.ItemCountChanged).forEach { listener -> listener() }
        }
    }

    /**
     * Determines whether the given file should be added to the working set.
     * Subclasses can override this to add additional validation logic.
     */
    protected open fun shouldAddItem(file: VirtualFile): Boolean = true

    /**
     * Creates a new [Item] instance for the given file.
     * Subclasses should override this to create the appropriate [Item] subtype.
     */
    protected open fun createItem(file: VirtualFile): Item = Item(file)

    /**
     * Called after an item has been added to the working set.
     * Subclasses can override this for additional initialization (e.g., updating UI).
     */
    protected open fun onItemAdded(file: VirtualFile) {
        // Default implementation does nothing
    }

    /**
     * Marks a file as updated.
     *
     * If the file doesn't exist in the working set, nothing happens. If the file has content before and the new
     * content doesn't have changes compared to it, nothing happens either.
     */
    fun markItemUpdated(file: VirtualFile, newContent: String) {
        val currentItem = items.find { it.file == file } ?: return
        // Any zero-length file counts as new, so it is always marked updated, even when newContent
        // is also empty.
        val isNewFile = file.length == 0L
        if (isNewFile || FileUtil.contentHasChanges(file, newContent)) {
            currentItem.updated = true
            currentItem.content = newContent
            getListener(Topic.ItemUpdated).forEach { listener -> listener(file, newContent) }
        }
    }

    /**
     * Removes a file from the working set.
     *
     * The pending diff changes of the file are discarded through [onItemRemoved].
     */
    fun removeItem(file: VirtualFile) {
        // removeIf returns true when at least one item was removed. addItem keeps files unique, so
        // at most one matches.
        val hasItem = items.removeIf { it.file == file }
        if (hasItem) {
            onItemRemoved(file)
            getListener(Topic.ItemRemoved).forEach { listener -> listener(file) }
            getListener(Topic.ItemCountChanged).forEach { listener -> listener() }
        }
    }

    /**
     * Called after an item has been removed from the working set.
     * Subclasses can override this for additional cleanup (e.g., clearing type-specific state).
     */
    protected open fun onItemRemoved(file: VirtualFile) {
        // Pending changes are dropped in both diff services, whichever one the current diff mode
        // uses.
        diffService.discardChanges(file)
        builtInDiffService.discardChanges(file)
    }

    /**
     * Clears all items from the working set.
     */
    fun clearItems() {
        if (items.isEmpty()) return

        // The list is copied and cleared before any callback runs, so listeners and onItemRemoved
        // already see an empty working set.
        val itemsToClear = items.toList()
        items.clear()

        itemsToClear.forEach { item ->
            onItemRemoved(item.file)
            getListener(Topic.ItemRemoved).forEach { listener -> listener(item.file) }
        }

        // ItemCountChanged fires once for the whole batch, not once per removed item.
        getListener(Topic.ItemCountChanged).forEach { listener -> listener() }
    }

    /**
     * Resolves all updates for a single file.
     */
    fun resolveItemUpdates(file: VirtualFile) {
        val currentItem = items.find { it.file == file } ?: return
        currentItem.updated = false
        // The stored content becomes the file's original content, and hasChanges compares against
        // it from then on.
        currentItem.content = FileUtil.getOriginalContent(file)
        getListener(Topic.ItemUpdateResolved).forEach { listener -> listener(file) }
    }

    /**
     * Shows diff for the specified file.
     *
     * @param forceNewDiffView If `true`, forces creation of a new diff view
     */
    abstract fun showDiff(file: VirtualFile, forceNewDiffView: Boolean = false)

    /**
     * Accepts changes for the specified file.
     */
    abstract fun acceptChanges(file: VirtualFile)

    /**
     * Discards changes for the specified file.
     */
    abstract fun discardChanges(file: VirtualFile)

    /**
     * Accepts all changes for all items.
     */
    fun acceptAllChanges() {
        // filter produces a separate list, so acceptChanges may change items or flags while this
        // loop runs.
        items.filter { it.updated }.forEach { acceptChanges(it.file) }
    }

    /**
     * Discards all changes for all items.
     */
    fun discardAllChanges() {
        // Only items flagged as updated are discarded. The filtered copy protects the iteration in
        // the same way.
        items.filter { it.updated }.forEach { discardChanges(it.file) }
    }

    /**
     * Schedules auto-approval for a file if the setting is enabled.
     */
    protected fun scheduleAutoApproval(file: VirtualFile) {
        val delay = settings.autoAcceptDelay
        // A delay of zero or less disables auto-approval.
        if (delay > 0) {
            coroutineScope.launch { file.autoApprove(delay, this@AbstractCopilotWorkingSetViewModel) }
        }
    }

    /**
     * Returns if the specified [VirtualFile] has changes compared to its original content.
     */
    fun hasChanges(file: VirtualFile): Boolean {
        val item = items.find { it.file == file } ?: return false
        val originalContent = item.content
        // A null content means no snapshot is stored, so only pending diffs count as changes.
        return if (originalContent == null) {
            diffService.hasPendingDiff(file) || builtInDiffService.hasPendingDiff(file)
        } else {
            FileUtil.contentHasChanges(file, originalContent) || 
                    diffService.hasPendingDiff(file) ||
                    builtInDiffService.hasPendingDiff(file)
        }
    }

    /**
     * Get diff statistics for a file (additions and deletions).
     */
    fun getDiffStats(file: VirtualFile): Pair<Int, Int>? {
        // Stats come only from the service that matches the current diff mode, and it may return
        // null.
        return when (settings.diffMode) {
            DiffMode.INLINE -> diffService.getDiffStats(file)
            DiffMode.BUILT_IN -> builtInDiffService.getDiffStats(file)
        }
    }

    /**
     * Get total diff statistics for all pending changes.
     */
    fun getTotalDiffStats(): Pair<Int, Int> {
        var totalAdditions = 0
        var totalDeletions = 0
        items.forEach { item ->
            getDiffStats(item.file)?.let { (additions, deletions) ->
                totalAdditions += additions
                totalDeletions += deletions
            }
        }
        return Pair(totalAdditions, totalDeletions)
    }

    override fun dispose() {
        // Disconnects the VFS listener so deletions stop reaching this view model.
        fileEventConnection.dispose()
        coroutineScope.cancel()
    }
}
