/*
 * Throttles a stream of refresh requests so that sends are spaced by at least the current back-off
 * delay. pipeRefreshRequests forwards a request at once when enough time has passed, or else
 * schedules it and replaces any request already waiting. onFailure advances the back-off and calls
 * refresh on the fetcher, while onSuccess resets the back-off and the last send time. One mutex
 * guards this shared state across all these paths.
 */
package com.github.cyvotia.util.fetcher

import com.github.cyvotia.util.BackOff
import com.github.cyvotia.util.Clock
import com.github.cyvotia.util.FetcherStrategyWithRequest
import com.github.cyvotia.util.ObservableDataFetcherWithRequest
import com.github.cyvotia.util.SystemClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BackOffFetcherStrategyWithRequest<TRequest>(
    private val backOff: BackOff,
    private val clock: Clock = SystemClock
) : FetcherStrategyWithRequest<TRequest> {
    /**
     * Clock milliseconds of the last send; zero makes the next request go through at once.
     */
    private var lastRequestTime = 0L
    private val mutex = Mutex()

    override fun pipeRefreshRequests(requestsFlow: Flow<TRequest>): Flow<TRequest> =
        channelFlow {
            var scheduledJob: Job? = null

            suspend fun sendRequest(request: TRequest) {
                lastRequestTime = clock.currentTimeMillis()
                send(request)
                scheduledJob = null
            }

            requestsFlow.collect { request ->
                mutex.withLock {
                    val currentTime = clock.currentTimeMillis()
                    val timeSinceLastRequest = currentTime - lastRequestTime
                    val backOffDelay = backOff.currentDelay.inWholeMilliseconds

                    if (timeSinceLastRequest < backOffDelay) {
                        // Too soon after the last request: defer it until the back-off delay has passed.
                        scheduledJob?.cancel()
                        // For example, a last send at 1000, a current time of 1300 and a 500 ms
                        // delay leave 200 ms to wait.
                        val delayToWait = backOffDelay - timeSinceLastRequest
                        // The lock is taken again only after the wait, so it is not held while
                        // delaying.
                        scheduledJob = launch {
                            delay(delayToWait)
                            mutex.withLock {
                                sendRequest(request)
                            }
                        }
                    } else {
                        // Dropping the deferred request leaves only the newest one to be sent.
                        scheduledJob?.cancel()
                        sendRequest(request)
                    }
                }
            }
        }

    override suspend fun <T> onSuccess(
        fetcher: ObservableDataFetcherWithRequest<T, TRequest>,
        request: TRequest
    ) {
        mutex.withLock {
            lastRequestTime = 0L
            backOff.reset()
        }
    }

    override suspend fun <T> onFailure(
        fetcher: ObservableDataFetcherWithRequest<T, TRequest>,
        request: TRequest,
        e: Throwable
    ) {
        mutex.withLock {
            backOff.nextDelay()
        }

        fetcher.refresh(request)
    }
}
