/*
 * Tracks an exponential retry delay: each nextDelay call doubles the current delay, caps it at
 * maxDelay and returns it, and reset restores initialDelay.
 */
package com.github.cyvotia.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

class BackOff(
    private val initialDelay: Duration = 200.milliseconds,
    private val maxDelay: Duration = 30.minutes
) {
    var currentDelay: Duration = initialDelay
        private set

    fun nextDelay(): Duration {
        // Once we reach maxDelay, we should stop exponentially growing,
        // and just keep repeating that.
        if (currentDelay < maxDelay) {
            // With the defaults, successive calls return 400ms, 800ms, 1.6s and so on, until the
            // delay sticks at 30 minutes.
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
        }
        return currentDelay
    }

    fun reset() {
        currentDelay = initialDelay
    }
}
