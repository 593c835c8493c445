/*
 * Throttles refresh requests so that they pass no more often than the back-off's current delay,
 * and moves that delay according to fetch results. A request arriving too soon after the last
 * emitted one schedules a single deferred emission, and later early requests are dropped while it
 * is pending. A request arriving after the delay sends at once and cancels any pending emission.
 * Success resets the back-off, while failure lengthens it and then calls refresh on the fetcher.
 * One mutex serialises the timing check, the deferred send and the back-off changes.
 */
package com.github.cyvotia.util.fetcher

import com.github.cyvotia.util.BackOff
import com.github.cyvotia.util.FetcherStrategy
import com.github.cyvotia.util.ObservableDataFetcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The fetcher strategy that models a backoff pattern when utilizing refresh.
 *
 * It handles two things:
 * - Throttling refresh requests.
 * - Backing off on errors.
 */
class BackOffFetcherStrategy(private val backOff: BackOff) : FetcherStrategy {
    /**
     * Epoch milliseconds of the last emitted request; zero lets the first request through
     * immediately.
     */
    private var lastRequestTime = 0L
    private val mutex = Mutex()

    override fun pipeRefreshRequests(requestsFlow: Flow<Unit>): Flow<Unit> =
        channelFlow {
            var scheduledJob: Job? = null

            suspend fun sendRequest() {
                lastRequestTime = System.currentTimeMillis()
                send(Unit)
                scheduledJob = null
            }

            requestsFlow.collect {

                mutex.withLock {

                    val currentTime = System.currentTimeMillis()
                    val timeSinceLastRequest = currentTime - lastRequestTime
                    val backOffDelay = backOff.currentDelay.inWholeMilliseconds

                    if (timeSinceLastRequest < backOffDelay) {
                        // Defer the request until the current back-off delay has passed
                        if (scheduledJob == null) {
                            // Example: with a 1000 ms delay and the last send 300 ms ago, the job
                            // waits 700 ms.
                            val delayToWait = backOffDelay - timeSinceLastRequest
                            scheduledJob = launch {
                                delay(delayToWait)
                                // The send re-takes the lock so it cannot interleave with the
                                // collector's timing check.
                                mutex.withLock {
                                    sendRequest()
                                }
                            }
                        }
                    } else {
                        // A pending deferred send would duplicate this immediate one, so it is
                        // cancelled.
                        scheduledJob?.cancel()
                        sendRequest()
                    }
                }
            }
        }

    override suspend fun <T> onSuccess(fetcher: ObservableDataFetcher<T>) {
        mutex.withLock {
            backOff.reset()
        }
    }

    override suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {
        mutex.withLock {
            backOff.nextDelay()
        }
        fetcher.refresh()
    }
}
