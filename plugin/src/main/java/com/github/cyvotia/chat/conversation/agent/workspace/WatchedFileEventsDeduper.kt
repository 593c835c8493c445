package com.github.cyvotia.chat.conversation.agent.workspace

import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.CHANGED
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.CREATED
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType.DELETED

/**
 * Highly opinionated file event dedupe helper.
 *
 * Expects adds and dedupe calls to be grouped by file. Only the latest event of each type is kept; deduped events
 * are ordered deleted, created, changed, and a created event hides a changed one.
 */
internal class WatchedFileEventsDeduper {

    var createdEvent: WatchedFileEvent? = null
    var changedEvent: WatchedFileEvent? = null
    var deletedEvent: WatchedFileEvent? = null

    /**
     * A later event of the same type replaces the earlier one.
     */
    fun add(event: WatchedFileEvent) {
        when (event.type) {
            CREATED -> createdEvent = event
            CHANGED -> changedEvent = event
            DELETED -> deletedEvent = event
        }
    }

    fun dedupe(): List<WatchedFileEvent> = buildList {
        deletedEvent?.let { add(it) }
        // Example: created, changed, deleted in one batch yields [deleted, created]. The changed
        // event is dropped when a created event exists.
        if (createdEvent != null && changedEvent != null) {
            add(createdEvent!!)
        } else {
            createdEvent?.let { add(it) }
            changedEvent?.let { add(it) }
        }
    }
}
