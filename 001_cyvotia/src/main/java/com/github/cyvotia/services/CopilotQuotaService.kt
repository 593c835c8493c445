/*
 * Keeps one application-wide cached copy of the Copilot quota response and keeps it fresh. A
 * subscription made at construction refreshes the cache in the background when auth status becomes
 * Ready and clears it on any other status. Callers either block on fetchQuotaInfo, which fetches
 * from the agent process once the cache is twenty seconds old, or call getCachedQuotaInfo, which
 * returns whatever is cached and launches one guarded background refresh when it is stale. Both
 * paths write the same two fields, and dispose unsubscribes, cancels the injected scope and
 * empties the cache.
 */
package com.github.cyvotia.services

import com.github.cyvotia.chat.conversation.agent.rpc.command.CheckQuotaCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.QuotaResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.CopilotAuthStatusSubscription
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.LoggerUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Service for managing Copilot quota information with caching and async refresh capabilities.
 * 
 * This service provides:
 * - Centralized quota data caching across all components
 * - Fast async refresh when user signs in
 * - Automatic cache invalidation based on time
 * - Background refresh using coroutines
 */
@Service(Service.Level.APP)
class CopilotQuotaService(private val coroutineScope: CoroutineScope) : Disposable {

  private val LOG = Logger.getInstance(CopilotQuotaService::class.java)
  
  // Cache the quota response with timestamp
  private var lastFetchTime: Instant? = null
  /**
   * Set together with lastFetchTime only on a non-null response, and nulled together with it by
   * clearCache.
   */
  private var cachedQuotaResponse: QuotaResponse? = null
  /**
   * The check uses strict isBefore, so a response fetched at t is served until just before t+20s;
   * at exactly twenty seconds old it counts as expired.
   */
  private val cacheValidityPeriodInSeconds = 20L
  
  // Auth status subscription for automatic quota updates
  private var authStatusSubscription: CopilotAuthStatusSubscription? = null
  
  // Track if a background refresh is already in progress to prevent duplicate requests
  private val isRefreshing = AtomicBoolean(false)

  // Bumped by clearCache so a refresh started before the cache was cleared does not write back
  @Volatile
  private var cacheGeneration = 0
  
  companion object {
    // Returns the single application-level instance registered through the @Service annotation.
    fun getInstance(): CopilotQuotaService = service()
  }
  
  init {
    // Subscribe to Copilot auth status changes for automatic quota updates
    authStatusSubscription = subscribeToCopilotAuthStatus { status ->
      when (status) {
        is CopilotAuthStatus.Ready -> {
          // User signed in - fetch fresh quota data immediately
          LOG.debug("User signed in (Ready status), refreshing quota data for user: ${status.user.name}")
          // This goes through the in-progress guard, so a Ready event during a running refresh
          // does not start a second fetch.
          refreshQuotaInBackground()
        }
        else -> {
          // User signed out or not ready - clear cached data
          LOG.debug("Copilot auth status changed to: ${status::class.simpleName}, clearing quota cache")
          clearCache()
        }
      }
    }
  }

  /**
   * Fetches quota information from the server if cache is expired.
   * 
   * @return QuotaResponse containing the current quota information, or null if unavailable
   */
  fun fetchQuotaInfo(): QuotaResponse? {
    val currentTime = Instant.now()
    
    // Return cached data if it's still valid
    lastFetchTime?.let { lastTime ->
      if (currentTime.isBefore(lastTime.plusSeconds(cacheValidityPeriodInSeconds)) && cachedQuotaResponse != null) {
        return cachedQuotaResponse
      }
    }
    
    // Cache is expired or doesn't exist, fetch fresh data synchronously
    return try {
      // Blocks the calling thread for up to 20,000 ms while waiting on the agent; errors are
      // logged at debug level, and any exception thrown here yields null.
      val response = CopilotAgentProcessService.getInstance()
        .executeCommand(CheckQuotaCommand())
        .onError(LoggerUtil.LogAsDebug)
        .blockingGet(TimeUnit.SECONDS.toMillis(20).toInt())
      
      if (response != null) {
        // Cache the successful response
        lastFetchTime = currentTime
        cachedQuotaResponse = response
      }
      
      response
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Gets cached quota information immediately without blocking.
   * Returns cached data (which should be available after authentication) and initiates a background
   * refresh using coroutines only if the cache is expired. Returns null only if no cached data exists.
   * 
   * @return QuotaResponse from cache or null if no cached data available
   */
  fun getCachedQuotaInfo(): QuotaResponse? {
    val currentTime = Instant.now()
    
    // Check if cached data is still valid
    lastFetchTime?.let { lastTime ->
      if (currentTime.isBefore(lastTime.plusSeconds(cacheValidityPeriodInSeconds)) && cachedQuotaResponse != null) {
        // Cache is valid, don't trigger background refresh
        return cachedQuotaResponse
      }
    }
    
    // Cache is expired or doesn't exist, refresh in background
    refreshQuotaInBackground()
    
    // Return existing cache if available, even if expired
    return cachedQuotaResponse
  }

  /**
   * Refreshes quota information in the background using coroutines.
   * Prevents duplicate refresh requests. Used when user signs in or when cache is expired.
   */
  fun refreshQuotaInBackground() {
    // Atomic test-and-set: only the caller that flips false to true launches a refresh. The
    // finally block resets the flag, so a failed or timed-out refresh still allows later ones.
    if (!isRefreshing.compareAndSet(false, true)) {
      // Another refresh is already in progress, skip this request
      LOG.debug("Quota refresh already in progress, skipping duplicate request")
      return
    }

    val generation = cacheGeneration
    coroutineScope.launch {
      try {
        LOG.debug("Starting background quota refresh using coroutines")
        
        // Use withTimeout to ensure the operation doesn't run indefinitely
        val response = withTimeout(TimeUnit.SECONDS.toMillis(20)) {
          CopilotAgentProcessService.getInstance()
            .executeCommand(CheckQuotaCommand())
            .onError(LoggerUtil.LogAsDebug)
            .blockingGet(TimeUnit.SECONDS.toMillis(20).toInt())
        }
        
        if (response != null) {
          // Unlike fetchQuotaInfo, this timestamps the arrival of the response.
          synchronized(this@CopilotQuotaService) {
            if (generation == cacheGeneration) {
              lastFetchTime = Instant.now()
              cachedQuotaResponse = response
            }
          }
          LOG.debug("Successfully refreshed quota data in background using coroutines")
        } else {
          LOG.debug("Failed to refresh quota data - received null response")
        }
      } catch (e: Exception) {
        LOG.debug("Background quota refresh failed", e)
      } finally {
        isRefreshing.set(false)
      }
    }
  }

  /**
   * Clears the cached quota information, forcing a fresh fetch on next call.
   */
  private fun clearCache() {
    // With no timestamp, both readers treat the cache as missing: getCachedQuotaInfo returns null
    // and fetchQuotaInfo refetches.
    synchronized(this) {
      cacheGeneration++
      cachedQuotaResponse = null
      lastFetchTime = null
    }
  }

  override fun dispose() {
    // Unsubscribe from auth status updates
    authStatusSubscription?.let {
      it.unsubscribe()
    }
    
    // Cancel all ongoing coroutines when service is disposed
    coroutineScope.cancel()
    clearCache()
  }
}
