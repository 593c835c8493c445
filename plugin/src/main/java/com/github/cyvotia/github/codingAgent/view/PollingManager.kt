package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages polling for Coding Agent status updates
 *
 * @param coroutineScope CoroutineScope for managing the polling job lifecycle
 * @param log Logger instance
 */
class PollingManager(
    private val coroutineScope: CoroutineScope,
    private val log: Logger = GitHubLogger(PollingManager::class.java)
) {
    /**
     * Non-null only between startStatusPolling and stopPolling. The null check keeps a second loop
     * from starting.
     */
    private var pollingJob: Job? = null

    /**
     * Start polling for status updates at the configured interval
     *
     * Polling runs on Dispatchers.IO to avoid blocking the EDT.
     * The onUpdate is responsible for dispatching UI updates to EDT if needed.
     *
     * @param onUpdate Function to call on each poll tick (should handle EDT dispatch for UI updates)
     */
    fun startStatusPolling(onUpdate: () -> Unit) {
        // A repeated call keeps the running loop and ignores the new onUpdate.
        if (pollingJob != null) {
            return // Already polling
        }

        pollingJob = coroutineScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first refresh happens one interval (60 s) after
                // start, not right away. Cancellation during the delay ends the loop, because it
                // is outside the try.
                delay(Constants.POLLING_INTERVAL_MS)

                // Call refresh function - delegate is responsible for EDT dispatch if needed
                // Wrap in try-catch to prevent polling loop from dying on refresh failures
                try {
                    onUpdate()
                } catch (e: Exception) {
                    // Log the error but continue polling
                    log.warn("Polling refresh failed: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Stop the polling job
     */
    fun stopPolling() {
        // Setting the job to null lets a later startStatusPolling launch a fresh loop.
        pollingJob?.cancel()
        pollingJob = null
    }
}
