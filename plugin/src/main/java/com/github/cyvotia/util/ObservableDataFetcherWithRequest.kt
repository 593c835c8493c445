package com.github.cyvotia.util

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * A utility class that provides a flow with data that can be controlled by
 * [strategy].
 */
open class ObservableDataFetcherWithRequest<T, TRequest>(
    private val coroutineScope: CoroutineScope,
    private val fetch: suspend (TRequest) -> T,
    initialValue: T,
    private val strategy: FetcherStrategyWithRequest<TRequest> = NoOpFetcherStrategyWithRequest(),
) {
    /**
     * With one replay slot and DROP_OLDEST, tryEmit never fails; only the newest pending request
     * is kept.
     */
    private val refreshRequests = MutableSharedFlow<TRequest>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val _result = MutableStateFlow(initialValue)
    private var inFlight = AtomicReference<Pair<TRequest, Job>?>(null)

    val result: StateFlow<T> = _result.asStateFlow()

    init {
        coroutineScope.launch {
            // collectLatest cancels a running fetch as soon as the strategy passes on a newer
            // request.
            strategy.pipeRefreshRequests(refreshRequests).collectLatest { performFetch(it) }
        }
    }

    internal suspend fun performFetch(request: TRequest) = coroutineScope {
        // Ensure only a single request is performing a fetch at any time.
        if (!replaceInFlight(request)) return@coroutineScope

        try {
            val data = fetch(request)

            _result.value = data

            strategy.onSuccess(this@ObservableDataFetcherWithRequest, request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            strategy.onFailure(this@ObservableDataFetcherWithRequest, request, e)
        }
    }

    /**
     * Wait until there is no in-flight get.
     *
     * Returns true if the current job became the in-flight one, and so we are free to do the fetch.
     */
    private suspend fun replaceInFlight(request: TRequest): Boolean {
        val newJob = coroutineContext.job
        val newInFlight = request to newJob
        // Clears the slot only while it still holds this job, so a successor's entry is never
        // erased.
        newJob.invokeOnCompletion { inFlight.compareAndSet(newInFlight, null) }

        while (true) {
            val currentInFlight = inFlight.get()

            if (currentInFlight != null) {
                // An equal request is already running: wait for it and skip this fetch.
                if (currentInFlight.first == request) {
                    currentInFlight.second.join()
                    break
                } else {
                    // A different request is running: cancel it, then loop to claim the freed
                    // slot.
                    currentInFlight.second.cancelAndJoin()
                }
            } else {
                // The swap can lose to another claimant; the loop then re-examines the new holder.
                if (inFlight.compareAndSet(null, newInFlight)) return true
            }
        }

        return false // false means don't do the fetch, since we waited for another request to do it first.
    }

    /**
     * Refresh data if it is stale, according to preconditions defined by [strategy].
     *
     * If [force] is true, then invoke the fetch regardless of if the data is stale or not.
     */
    fun refresh(request: TRequest, force: Boolean = false) {
        // Forced refreshes bypass the strategy but still pass through replaceInFlight.
        if (force) coroutineScope.launch { performFetch(request) }
        else refreshRequests.tryEmit(request)
    }

    /**
     * Perform a fetch and wait for it to complete.
     */
    suspend fun refreshAndAwait(request: TRequest) = coroutineScope { performFetch(request) }

    /**
     * Update result flow.
     */
    fun setResult(value: T) {
        _result.value = value
    }
}
