package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.Timer

/**
 * A typewriter component that adds text to another component at a set interval.
 *
 **/
class TypeWriter(
    private val component: UpdatableComponent,
    private val interval: Int = 50,
    private val chunkSize: Int = 10,
    private val nonChunkableTokens: Set<NonChunkableToken> = DEFAULT_NON_CHUNKABLE_TOKENS,
    private val log: Logger = GitHubLogger(TypeWriter::class.java),
) : ActionListener {
    /**
     * A Swing timer fires actionPerformed on the EDT every interval milliseconds, and each tick
     * handles at most one queued event. The timer keeps ticking on an empty queue until
     * EXECUTE_ON_COMPLETE_LISTENERS stops it.
     */
    private val timer = Timer(interval, this)
    /**
     * The concurrent queue lets callers offer events while a timer tick polls or clears it.
     */
    private val eventQueue = ConcurrentLinkedQueue<TypewriterEvent>()
    private val onCompleteListeners = mutableListOf<OnCompleteListener>()
    private var flush = false
    private var complete = false

    /**
     * Add text to the typewriter's queue.
     * The text will be chunked, queued and added to the component at the set interval.
     * The chunkSize is the number of characters that will be added to the queue at once.
     *
     * @param newText the text to be added
     */
    fun addText(newText: String) {
        log.trace("Adding text to typewriter: $newText")
        if (newText.isNotEmpty()) {
            chunk(newText).forEach {
                log.trace("Adding chunk to typewriter queue: $it")
                eventQueue.offer(TypewriterEvent(it))
            }
        }
        log.trace("Done adding chunks to typewriter queue")

        // Empty text queues nothing, but the timer still starts if earlier events are waiting.
        if (eventQueue.isNotEmpty() && !timer.isRunning) {
            log.trace("Starting typewriter timer")
            timer.start()
        }
    }

    private fun chunk(text: String): List<String> {
        val chunks = mutableListOf<String>()
        val nonChunkableTokenMatches = find(nonChunkableTokens, text)
        if (nonChunkableTokenMatches.isEmpty()) {
            chunks.addAll(text.chunked(chunkSize))
        } else {
            var str = text
            var offset = 0
            nonChunkableTokenMatches.forEach { match ->
                val before = str.substring(0, match.startIndex - offset)
                chunks.addAll(before.chunked(chunkSize))
                chunks.add(match.token)
                str = str.substring(match.endIndex + 1 - offset)
                offset += before.length + match.token.length
            }
            // add the remaining portion of the text
            chunks.addAll(str.chunked(chunkSize))
        }
        return chunks
    }

    /**
     * Notify the typewriter that all text has been added.
     */
    fun done() {
        // If no text was ever added, the timer never started, and the DONE event would not be
        // processed.
        startIfStopped()

        // add the DONE event to the queue, so the typewriter knows when to stop and tell the component
        // that there are no more updates
        eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
        log.trace("Typewriter done signal received.")
    }

    /**
     * Flush the typewriter's queue.
     * This will add all the text in the queue to the component and clear the queue.
     */
    fun flush() {
        log.trace("Typewriter flush signal received. Flushing the queue.")
        // On the next tick, all queued text is written in one update instead of chunk by chunk.
        flush = true
        done()
    }

    /**
     * Stop the typewriter.
     * This will stop the timer and clear the queue.
     */
    fun stop() {
        log.trace("Typewriter stop signal received. Stopping the typewriter.")

        startIfStopped()

        // clear the queue and send the DONE event
        eventQueue.clear()
        eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
    }

    private fun startIfStopped() {
        if (!timer.isRunning) {
            log.trace("The timer is not running. Starting the timer to finish processing.")
            timer.start()
        }
    }

    /**
     * Add a listener to be notified when the typewriter has completed.
     */
    fun addOnCompleteListener(onCompleteListener: OnCompleteListener) {
        onCompleteListeners.add(onCompleteListener)
    }

    /**
     * Check if the typewriter has completed, i.e. all text has been added to the component.
     */
    fun isComplete(): Boolean {
        return complete
    }

    /**
     * The action that will be performed at the set interval.
     * This will add the chunk of text to the component.
     *
     * @param e the ActionEvent
     */
    override fun actionPerformed(e: ActionEvent?) {
        try {
            log.trace("Typewriter timer action performed")
            log.trace("Typewriter queue size: ${eventQueue.size}")
            log.trace("Typewriter flush: $flush")
            log.trace("Typewriter complete: $complete")
            log.trace("Typewriter timer running: ${timer.isRunning}")
            log.trace("Typewriter queue: ${eventQueue.joinToString { it.text.toString() }}")

            if (eventQueue.isNotEmpty()) {
                if (!flush) {
                    val event = eventQueue.poll()
                    when (event.type) {
                        // ADD_TEXT events always carry text, because addText creates them only
                        // from chunks.
                        TypewriterEventType.ADD_TEXT -> component.updateContent(event.text!!)
                        TypewriterEventType.DONE -> {
                            component.noMoreUpdates()
                            // Listeners run one tick after noMoreUpdates, so completion takes at
                            // least two ticks after DONE.
                            eventQueue.add(TypewriterEvent(type = TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS))
                        }

                        TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS -> {
                            onCompleteListeners.forEach {
                                try {
                                    it.onComplete()
                                } catch (error: Throwable) {
                                    log.error("Error in typewriter on-complete listener", error)
                                }
                            }
                            timer.stop()
                            // complete is set only after the listeners return, so isComplete() is
                            // still false inside onComplete.
                            complete = true
                        }

                        else -> {} // do nothing
                    }
                } else {
                    // Queued DONE events are dropped and a single one is re-added, so the
                    // listeners run only once.
                    flush = false

                    // get all the text in the queue and add it to the component, excluding any other event types
                    val text = eventQueue
                        .filter { it.type == TypewriterEventType.ADD_TEXT }
                        .joinToString("") { it.text!! }

                    component.updateContent(text)

                    // clear the queue and add the DONE event
                    eventQueue.clear()
                    eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
                }
            }
        } catch (error: Throwable) {
            log.error("Error in typewriter", error)
            // On error, noMoreUpdates is skipped and the queue goes straight to the listeners,
            // which stops the timer.
            eventQueue.clear()
            eventQueue.add(TypewriterEvent(type = TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS))
        }
    }

    interface OnCompleteListener {
        fun onComplete()
    }

    companion object {
        private val DEFAULT_NON_CHUNKABLE_TOKENS =
            NonChunkableTokens(arrayOf(NonChunkableToken.JSDOC_ANNOTATION))
    }
}
