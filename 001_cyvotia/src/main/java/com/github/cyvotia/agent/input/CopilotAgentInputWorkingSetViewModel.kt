/*
 * Keeps a working set of at most ten distinct files, flags a file once new content is recorded for
 * it, and notifies typed listeners by topic. Listeners run synchronously on the calling thread, in
 * the order they subscribed. Diff display, accept and discard are delegated to DiffService, and
 * when one succeeds the flag is resolved and the file leaves the set, which fires ItemRemoved and
 * then ItemCountChanged.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CopilotAgentInputWorkingSetViewModel(val project: Project) {

    private val diffService = DiffService(project)
    private var items = mutableListOf<Item>()

    val workingSetFiles get() = items.map { it.file }
    val hasPendingUpdates get() = items.any { it.updated }
    val maxItemsCount = 10
    val itemsCount get() = items.size

    class Item(val file: VirtualFile) {
        var updated: Boolean = false
        var content: String? = null
    }

    /**
     * Listeners are stored untyped. The L shared by subscribe's topic and listener ties each one
     * to its topic's function type, and getListener casts it back to that type.
     */
    private var listeners = mutableMapOf<Topic<*>, MutableList<Any>>()
    sealed class Topic<Listener> {
        data object ItemAdded: Topic<(file: VirtualFile) -> Unit>()
        data object ItemRemoved: Topic<(file: VirtualFile) -> Unit>()
        data object ItemUpdated: Topic<(file: VirtualFile, changes: String) -> Unit>()
        data object ItemUpdateResolved: Topic<(file: VirtualFile) -> Unit>()
        data object ItemCountChanged: Topic<() -> Unit>()
    }
    fun <L> subscribe(topic: Topic<L>, listener: L) {
        // A listener equal to one already registered for the topic is ignored, so subscribing the
        // same lambda instance twice still notifies it once.
        if (!listeners.containsKey(topic)) listeners[topic] = mutableListOf(listener as Any)
        else if (!listeners[topic]!!.contains(listener as Any)) listeners[topic]!!.add(listener as Any)
    }
    
    @Suppress("UNCHECKED_CAST")
    private fun <L> getListener(topic: Topic<L>): List<L> {
        return listeners[topic]?.map { it as L } ?: emptyList()
    }

    fun addItem(file: VirtualFile) {
        // A file already in the set, or any file added once ten are present, is silently dropped
        // and no events fire.
        if (!items.any { it.file == file } && itemsCount != maxItemsCount) {
            val item = Item(file)
            items.add(item)
            getListener(Topic.ItemAdded).forEach { it(file) }
            getListener(Topic.ItemCountChanged).forEach { it() }
        }
    }

    fun markItemUpdated(file: VirtualFile, newContent: String) {
        val item = items.find { it.file == file } ?: return
        
        // A zero-length file is treated as new and is always flagged, without comparing its
        // content.
        val isNewFile = file.length == 0L
        if (isNewFile || FileUtil.contentHasChanges(file, newContent)) {
            val wasAlreadyUpdated = item.updated
            item.updated = true
            item.content = newContent
            
            // ItemUpdated fires only on the transition to updated. A second update before
            // resolveItemUpdates replaces the stored content without notifying.
            if (!wasAlreadyUpdated) {
                getListener(Topic.ItemUpdated).forEach { it(file, newContent) }
            }
        }
    }

    fun removeItem(file: VirtualFile) {
        val removed = items.removeIf { it.file == file }
        if (removed) {
            getListener(Topic.ItemRemoved).forEach { it(file) }
            getListener(Topic.ItemCountChanged).forEach { it() }
        }
    }

    fun clearItems() {
        if (items.isEmpty()) return
        // The copy keeps the removed files for ItemRemoved after the list is emptied.
        // ItemCountChanged then fires once instead of once per file.
        val snapshot = items.toList()
        items.clear()
        snapshot.forEach { item ->
            getListener(Topic.ItemRemoved).forEach { it(item.file) }
        }
        getListener(Topic.ItemCountChanged).forEach { it() }
    }

    fun resolveItemUpdates(file: VirtualFile) {
        val item = items.find { it.file == file } ?: return
        item.updated = false
        getListener(Topic.ItemUpdateResolved).forEach { it(file) }
    }

    fun showDiff(file: VirtualFile, forceNewDiffView: Boolean = false) {
        val item = items.find { it.file == file } ?: return
        // Without content recorded by markItemUpdated there is nothing to diff against, so no view
        // opens.
        val content = item.content ?: return
        
        diffService.showDiff(
            file = file,
            content = content,
            onContentUpdate = { },
            onCloseDiff = {
                if (!diffService.hasPendingDiff(file)) {
                    resolveItemUpdates(file)
                    removeItem(file)
                }
            },
            forceNewDiffView = forceNewDiffView
        )
    }

    fun acceptChanges(file: VirtualFile) {
        if (diffService.acceptChanges(file)) {
            resolveItemUpdates(file)
            removeItem(file)
        }
    }

    fun discardChanges(file: VirtualFile) {
        if (diffService.discardChanges(file)) {
            resolveItemUpdates(file)
            removeItem(file)
        }
    }

    fun acceptAllChanges() {
        // filter builds a separate list first, so acceptChanges can remove items from the set
        // while this loop runs.
        items.filter { it.updated }.forEach { acceptChanges(it.file) }
    }
    fun discardAllChanges() {
        items.filter { it.updated }.forEach { discardChanges(it.file) }
    }

    fun hasChanges(file: VirtualFile): Boolean {
        val item = items.find { it.file == file } ?: return false
        // When no content was recorded, only a pending diff counts as a change.
        val content = item.content ?: return diffService.hasPendingDiff(file)
        return FileUtil.contentHasChanges(file, content) || diffService.hasPendingDiff(file)
    }
}
