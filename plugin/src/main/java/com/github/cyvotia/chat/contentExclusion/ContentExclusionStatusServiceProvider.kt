package com.github.cyvotia.chat.contentExclusion

/** Hands out the one content exclusion service of the IDE, created on first use. */
object ContentExclusionStatusServiceProvider {
    private val service: ContentExclusionStatusService by lazy { CachingContentExclusionStatusService() }

    fun get(): ContentExclusionStatusService = service
}
