/*
 * Debounces refresh requests so that a burst collapses into one, emitted only after the timeout
 * (200 ms by default) passes with no newer request.
 */
package com.github.cyvotia.util.fetcher

import com.github.cyvotia.util.FetcherStrategy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DebounceFetcherStrategy(
  private val timeout: Duration = 200.toDuration(DurationUnit.MILLISECONDS)
): FetcherStrategy {

  override fun pipeRefreshRequests(requestsFlow: Flow<Unit>): Flow<Unit> {
    return requestsFlow.debounce(timeout)
  }
}
