package com.github.cyvotia.util

import kotlinx.coroutines.flow.Flow

/**
 * Side effects of an [ObservableDataFetcherWithRequest]: how refresh requests are paced, and what
 * happens after a fetch succeeds or fails. The defaults pass every request on and do nothing else.
 */
interface FetcherStrategyWithRequest<TRequest> {
    fun pipeRefreshRequests(requestsFlow: Flow<TRequest>): Flow<TRequest> = requestsFlow

    suspend fun <T> onSuccess(fetcher: ObservableDataFetcherWithRequest<T, TRequest>, request: TRequest) {}

    suspend fun <T> onFailure(fetcher: ObservableDataFetcherWithRequest<T, TRequest>, request: TRequest, error: Throwable) {}
}
