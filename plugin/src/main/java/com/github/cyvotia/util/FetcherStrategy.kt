package com.github.cyvotia.util

import kotlinx.coroutines.flow.Flow

/**
 * Controls the refresh behavior of an [ObservableDataFetcher].
 *
 * The strategy composes two concerns:
 *
 * - **Request shaping** ([pipeRefreshRequests]): transforms the stream of refresh requests.
 * - **Post-fetch actions** ([onSuccess], [onFailure]): runs suspending side effects after a fetch
 *   completes.
 */
interface FetcherStrategy {
    /**
     * Transforms the stream of refresh requests. By default the stream is returned unchanged.
     *
     * @param requestsFlow The default stream of refresh requests.
     * @return The shaped request stream used by the fetcher.
     */
    fun pipeRefreshRequests(requestsFlow: Flow<Unit>): Flow<Unit> = requestsFlow

    /**
     * Suspending callback invoked after a successful fetch. Does nothing by default.
     *
     * @param fetcher The fetcher whose fetch succeeded.
     */
    suspend fun <T> onSuccess(fetcher: ObservableDataFetcher<T>) {}

    /**
     * Suspending callback invoked after a fetch fails. Does nothing by default.
     *
     * @param fetcher The fetcher whose fetch failed.
     * @param e The exception thrown by the failing fetch.
     */
    suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {}
}
