package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * High-level helper to manage events for different files. It ensures that the
 * events are grouped by the file URI and [WatchedFileEventsDeduper] is used to dedupe the events
 */
internal class DedupedWatchedFileEvents {

    /**
     * One deduper per URI. The default map keeps insertion order, so files come out in first-seen
     * order.
     */
    private val fileEvents = mutableMapOf<String, WatchedFileEventsDeduper>()

    fun add(event: WatchedFileEvent) {
        fileEvents.getOrPut(event.uri) { WatchedFileEventsDeduper() }.add(event)
    }

    fun toList() = fileEvents.values.flatMap { it.dedupe() }
}
