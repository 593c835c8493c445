/*
 * Declares how callers ask, from a cache filled as files open, whether a file URI is excluded and
 * why. The companion returns the instance supplied by the provider.
 */
package com.github.cyvotia.chat.contentExclusion

import java.util.concurrent.CompletableFuture

/**
 * Whenever a file is opened it is checked to see if it is excluded.
 * The state is maintained until the file is closed.
 */
interface ContentExclusionStatusService {
    /**
     * Checks if the file has an exclusion status. Cached from when a file is opened.
     */
    fun isExcluded(fileUri: String): Boolean

    /**
     * Description of the file block.
     * If the file is not block null is returned.
     */
    fun blockedReason(fileUri: String): String?

    /** Completes once the file's status is known; null when no check is running for it. */
    fun isExcludedFuture(fileUri: String): CompletableFuture<Void>? = null

    companion object {
        // Delegates to the provider's get() rather than constructing a service here.
        fun init() = ContentExclusionStatusServiceProvider.get()

        fun getInstance(): ContentExclusionStatusService = ContentExclusionStatusServiceProvider.get()
    }
}

/** The content exclusion service of the IDE. */
fun ContentExclusionStatusService(): ContentExclusionStatusService = ContentExclusionStatusServiceProvider.get()
