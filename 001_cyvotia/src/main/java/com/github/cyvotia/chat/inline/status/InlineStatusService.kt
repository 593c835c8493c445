/*
 * Tracks whether inline chat is globally usable by combining auth readiness, the inline-chat
 * feature flag and chat preconditions into one GlobalStatus, and gates per-file work on that
 * status plus a file status check. Each of the three upstream subscriptions, set up at
 * construction, updates its own part of the status and then calls checkGlobalStatus. When the
 * status reports a change, that call notifies either the enabled or the disabled subscribers.
 * Callers register callbacks under random UUID keys and remove them through the returned
 * subscription.
 */
package com.github.cyvotia.chat.inline.status

import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.github.feature.FeatureFlagService
import com.github.cyvotia.status.CopilotAuthStatusService
import com.github.cyvotia.status.FileStatusService
import com.github.cyvotia.status.isNotBlocked
import com.github.cyvotia.status.isReady

import io.ktor.util.collections.ConcurrentMap

import java.util.UUID

data class InlineStatusService(
    private val authStatusService: CopilotAuthStatusService = CopilotAuthStatusService,
    private val featureFlagService: FeatureFlagService = FeatureFlagService,
    private val preconditionsService: ChatPreconditionsService = ChatPreconditionsService(),
    private val fileStatusService: FileStatusService = FileStatusService.DEFAULT,
) : InlineChatStatusService {
    private val globalStatus = GlobalStatus()

    private val globallyEnabledSubscribers = ConcurrentMap<String, () -> Unit>()
    private val globallyDisabledSubscribers = ConcurrentMap<String, () -> Unit>()

    init {
        subscribeToAuthStatus()
        subscribeToFeatureFlag()
        subscribeToPreconditions()
    }

    override fun ifEnabledForFile(fileUri: String, block: () -> Unit) {
        // When the global status is not ok the block is dropped and the file status check is never
        // made.
        if(!globalStatus.isOk()) return
        // A failed status check still runs the block; a result runs it only when the file is not blocked
        fileStatusService.checkFileStatus(
            fileUri,
            { block() },
            { if (isNotBlocked(it)) block() }
        )
    }

    override fun onGloballyEnabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        // A fresh random key per call lets the same lambda be registered twice as separate
        // entries, each removed on its own.
        val id = generateId()
        globallyEnabledSubscribers[id] = subscriber
        return subscription{ globallyEnabledSubscribers.remove(id) }
    }

    override fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        val id = generateId()
        globallyDisabledSubscribers[id] = subscriber
        return subscription{ globallyDisabledSubscribers.remove(id) }
    }

    private fun subscribeToAuthStatus() {
        authStatusService.subscribe { status ->
            globalStatus.setAuthOk(status.isReady())
            checkGlobalStatus()
        }
    }

    private fun subscribeToFeatureFlag() = featureFlagService.onFeatureFlags { featureFlags ->
        globalStatus.setFeatureFlagged(featureFlags.isInlineChatEnabled)
        checkGlobalStatus()
    }

    private fun subscribeToPreconditions() = preconditionsService.subscribeToPreconditions { preconditions ->
        globalStatus.setArePreconditionsMet(preconditions.status().isOk())
        checkGlobalStatus()
    }

    private fun checkGlobalStatus() {
        // Locking on this makes each callback's change check and notification finish before
        // another callback's check starts; the setters themselves run outside the lock.
        synchronized(this) {
            if(globalStatus.getHasChanged()) {
                val subscribers = if(globalStatus.isOk()) {
                    globallyEnabledSubscribers
                } else {
                    globallyDisabledSubscribers
                }

                // Only the map matching the current status is notified for a given change.
                subscribers.values.forEach { it() }
            }
        }
    }

    private fun generateId() = UUID.randomUUID().toString()

    /**
     * A second unsubscribe call finds the key already gone and removes nothing more.
     */
    private fun subscription(unsubscribe: () -> Unit) = object : InlineChatStatusSubscription {
        override fun unsubscribe() {
            unsubscribe.invoke()
        }
    }
}
