/*
 * Combines two strategies into one: refresh requests pass through the first strategy's flow
 * transform and then the second's, and success and failure callbacks reach the first strategy
 * before the second.
 */
package com.github.cyvotia.util.fetcher

import com.github.cyvotia.util.FetcherStrategy
import com.github.cyvotia.util.ObservableDataFetcher
import kotlinx.coroutines.flow.Flow

class CompositeFetcherStrategy (
  private val first: FetcherStrategy,
  private val second: FetcherStrategy,
): FetcherStrategy {

  override fun pipeRefreshRequests(requestsFlow: Flow<Unit>): Flow<Unit> {
    return second.pipeRefreshRequests(first.pipeRefreshRequests(requestsFlow))
  }

  override suspend fun <T> onSuccess(fetcher: ObservableDataFetcher<T>) {
    // If the first strategy's callback throws, the exception propagates and the second is not
    // called.
    first.onSuccess(fetcher)
    second.onSuccess(fetcher)
  }

  override suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {
    first.onFailure(fetcher, e)
    second.onFailure(fetcher, e)
  }
}
