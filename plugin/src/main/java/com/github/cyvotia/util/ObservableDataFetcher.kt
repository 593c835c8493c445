/*
 * Keeps the latest result of a suspending fetch in an observable state flow. Refresh requests pass
 * through the strategy's pipeline and each one runs a fetch, while forced refreshes bypass it, and
 * a mutex allows one fetch at a time.
 */
package com.github.cyvotia.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ObservableDataFetcher<T>(
  private val coroutineScope: CoroutineScope,
  private val fetch: suspend () -> T,
  initialValue: T,
  private val strategy: FetcherStrategy = NoOpFetcherStrategy
) {

  /**
   * One replay slot with DROP_OLDEST means tryEmit never fails, and pending requests collapse to
   * the newest.
   */
  private val refreshRequests = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  private val _result: MutableStateFlow<T> = MutableStateFlow(initialValue)
  val result: StateFlow<T> = _result.asStateFlow()

  private val fetchMutex = Mutex()

  init {
    coroutineScope.launch {
      // collectLatest cancels a running fetch when a newer request arrives.
      strategy.pipeRefreshRequests(refreshRequests).collectLatest {
        performFetch()
      }
    }
  }

  // Skips the fetch entirely if another fetch is already in progress.
  internal suspend fun performFetch() {
    if (!fetchMutex.tryLock()) return
    try {
      val fetchedValue = fetch()
      _result.value = fetchedValue
      strategy.onSuccess(this)
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Throwable) {
      strategy.onFailure(this, exception)
    } finally {
      fetchMutex.unlock()
    }
  }

  fun refresh(forceEvenIfLastRefreshWasSuccess: Boolean = false) {
    if (forceEvenIfLastRefreshWasSuccess) coroutineScope.launch {
      performFetch()
    }
    else refreshRequests.tryEmit(Unit)
  }

  /**
   * Overwrites the result without fetching or informing the strategy.
   */
  fun setResult(value: T) {
    _result.value = value
  }

}
