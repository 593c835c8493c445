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
    private val authStatusService: CopilotAuthStatusService = CopilotAuthStatusService.Companion,
    private val featureFlagService: FeatureFlagService = FeatureFlagService.Companion,
    private val preconditionsService: ChatPreconditionsService = ChatPreconditionsService(),
    private val fileStatusService: FileStatusService = FileStatusService.Companion.DEFAULT
): InlineChatStatusService {

    /**
     * All three inputs start false, so inline chat stays disabled until every subscription has
     * reported ready.
     */
    private val globalStatus = GlobalStatus()
    private val globallyEnabledSubscribers = ConcurrentMap<String, () -> Unit>()
    private val globallyDisabledSubscribers = ConcurrentMap<String, () -> Unit>()

    init {
        subscribeToAuthStatus()
        subscribeToFeatureFlag()
        subscribeToPreconditions()
    }

    /**
     * Whether inline chat is enabled for this file. Checks for both the global enabled state and whether the file is
     * content excluded.
     */
    override fun ifEnabledForFile(fileUri: String, block: () -> Unit) {
        // first check the global status. If this is enabled, check the file status
        if (!globalStatus.isOk) return
        // An unknown file status still runs the block. Only a status that is blocked skips it.
        fileStatusService.checkFileStatus(
            fileUri = fileUri,
            onUnknown = { block() },
            onStatus = {
                when {
                    // Any blocked status falls through with no branch, so the block is silently
                    // not run.
                    it.isNotBlocked() -> block()
                }
            }
        )
    }

    /**
     * Subscribe to be notified when the chat is globally enabled. Use this when you need to know that the chat is
     * enabled, and not for a particular file. For example, adding an action item to the File menus.
     */
    override fun onGloballyEnabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        // A fresh random key per call means the same lambda can be registered twice. Each
        // subscription removes only its own entry.
        val id = generateId()
        globallyEnabledSubscribers[id] = subscriber
        // Registering does not fire immediately. A subscriber added while already enabled hears
        // nothing until the next transition.
        return subscription { globallyEnabledSubscribers.remove(id) }
    }

    /**
     * See [onGloballyEnabled], except you will be notified when the chat is disabled.
     */
    override fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        val id = generateId()
        globallyDisabledSubscribers[id] = subscriber
        return subscription { globallyDisabledSubscribers.remove(id) }
    }

    private fun subscribeToAuthStatus() =
        authStatusService.subscribe { status ->
            globalStatus.isAuthOk = status.isReady()
            // The setter has already recomputed isOk, so this notifies only if this update flipped
            // the overall result.
            checkGlobalStatus()
        }

    private fun subscribeToFeatureFlag() =
        featureFlagService.onFeatureFlags { flag ->
            globalStatus.isFeatureFlagged = flag.isInlineChatEnabled()
            checkGlobalStatus()
        }

    private fun subscribeToPreconditions() =
        preconditionsService.subscribeToPreconditions { preconditions ->
            globalStatus.arePreconditionsMet = preconditions.status().isOk()
            checkGlobalStatus()
        }

    private fun checkGlobalStatus() {
        // The lock serialises notifications. Subscribers run while it is held, on whichever thread
        // delivered the status event.
        synchronized(this) {
            if (globalStatus.hasChanged) {
                if (globalStatus.isOk) {
                    globallyEnabledSubscribers.values.forEach { it() }
                } else {
                    globallyDisabledSubscribers.values.forEach { it() }
                }
            }
        }
    }

    private fun generateId() = UUID.randomUUID().toString()

    private fun subscription(unsubscribe: () -> Unit) = object : InlineChatStatusSubscription {
        override fun unsubscribe() {
            // Removing an id that is already gone does nothing, so calling unsubscribe more than
            // once is harmless.
            unsubscribe.invoke()
        }
    }
}
