/*
 * Splits incoming text into small chunks held in a queue, and a Swing timer hands one chunk per
 * tick to an UpdatableComponent, which gives a typing effect. addText fills the queue and starts
 * the timer. done, flush and stop mark the end of input. Completion happens once no more text is
 * expected and the queue is empty. It stops the timer, calls noMoreUpdates and then calls every
 * registered listener.
 */
package com.github.cyvotia.chat.message

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.concurrent.ConcurrentLinkedQueue

import javax.swing.Timer

// Prints added text into the component chunk by chunk on a timer
class TypeWriter(private val component: UpdatableComponent,
                 interval: Int = 50,
                 private val chunkSize: Int = 10,
                 private val nonChunkableTokens: Set<NonChunkableToken> = DEFAULT_NON_CHUNKABLE_TOKENS
): ActionListener {

    companion object {
        private val DEFAULT_NON_CHUNKABLE_TOKENS: Set<NonChunkableToken> =
            NonChunkableTokens(NonChunkableToken.JSDOC_ANNOTATION)
    }

    // set once no more text will be added
    private var noMoreText = false
    /**
     * When set, the next tick writes all queued chunks at once instead of a single chunk.
     */
    private var flush = false

    // prints the next chunk on each tick
    private val timer = Timer(interval, this)
    // holds chunks to be printed
    private val chunks = ConcurrentLinkedQueue<String>()
    // notified once all text has been printed
    private val onCompleteListeners = mutableListOf<OnCompleteListener>()

    // Append text to the buffer
    fun addText(newText: String) {
        // Both enqueuing and updateContent lock on the component, so the chunks from one addText
        // call are queued without mixing with those of another call.
        synchronized(component) {
            if (newText.isNotEmpty()) {
                val textChunks = chunk(newText)
                for (chunk in textChunks) {
                    chunks.offer(chunk)
                }
            }
        }

        if (chunks.isNotEmpty() && !timer.isRunning) {
            timer.start()
        }
    }

    private fun chunk(text: String): List<String> {
        val chunks = mutableListOf<String>()
        val nonChunkableTokenMatches = nonChunkableTokens.find(text)

        // handle the case where there are no non-chunkable tokens
        if (nonChunkableTokenMatches.isEmpty()) {
            chunks.addAll(text.chunked(chunkSize))
        } else {
            // handle the case where there are non-chunkable tokens
            var str = text
            // offset counts the characters of the original text already consumed, which turns
            // match indices into indices of the shrinking str. This needs matches in ascending,
            // non-overlapping order with an inclusive endIndex. For example, "abc@tagdef" with
            // chunkSize 10 and a match at 3..6 yields "abc", then "@tag", then "def".
            var offset = 0
            for (match in nonChunkableTokenMatches) {
                val beforeMatch = str.substring(0, match.startIndex - offset)
                chunks.addAll(beforeMatch.chunked(chunkSize))
                chunks.add(match.token)
                str = str.substring(match.endIndex + 1 - offset)
                offset += beforeMatch.length + match.token.length
            }

            chunks.addAll(str.chunked(chunkSize))
        }

        return chunks
    }

    fun done() {
        noMoreText = true

        // If chunks are still queued, the timer keeps running and actionPerformed completes once
        // the queue drains.
        if (isComplete()) {
            if (timer.isRunning) timer.stop()
            component.noMoreUpdates()
            for (listener in onCompleteListeners) {
                listener.onComplete()
            }
        }

    }

    fun flush() {
        flush = true
        done()
    }

    fun stop() {
        timer.stop()
        // Clearing the queue first makes the following done() complete at once.
        chunks.clear()
        done()
    }

    fun addOnCompleteListener(onCompleteListener: OnCompleteListener) {
        onCompleteListeners.add(onCompleteListener)
    }

    fun isComplete(): Boolean {
        return noMoreText && chunks.isEmpty()
    }

    override fun actionPerformed(actionEvent: ActionEvent?) {
        try {
            val chunk = if (flush) {
                val remainingContent = chunks.joinToString("")
                chunks.clear()
                remainingContent
            } else {
                chunks.poll()
            } ?: ""

            synchronized(component) {
                component.updateContent(chunk)
            }

            if (isComplete()) {
                timer.stop()
                component.noMoreUpdates()
                for (listener in onCompleteListeners) {
                    listener.onComplete()
                }
            }
        } catch (e: Throwable) {
        }
    }

    fun interface OnCompleteListener {
        fun onComplete()
    }
}
