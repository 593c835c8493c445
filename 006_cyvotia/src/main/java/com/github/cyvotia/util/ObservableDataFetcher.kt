package com.github.cyvotia.util

import kotlinx.coroutines.CoroutineScope

/**
 * Request type is Unit, so every refresh carries an equal request; overlapping fetches join the
 * running one instead of cancelling it.
 */
class ObservableDataFetcher<T>(
    coroutineScope: CoroutineScope,
    private val fetch: suspend () -> T,
    initialValue: T,
    strategy: FetcherStrategyWithRequest<Unit> = NoOpFetcherStrategy,
) : ObservableDataFetcherWithRequest<T, Unit>(coroutineScope, { _ -> fetch() }, initialValue, strategy) {

    /**
     * Refresh data if it is stale, according to preconditions defined by the [ObservableDataFetcherWithRequest].
     *
     * If [force] is true, then invoke the fetch regardless of if the data is stale or not.
     */
    fun refresh(force: Boolean = false) {
        super.refresh(Unit, force)
    }

    suspend fun refreshAndAwait() {
        super.refreshAndAwait(Unit)
    }
}
