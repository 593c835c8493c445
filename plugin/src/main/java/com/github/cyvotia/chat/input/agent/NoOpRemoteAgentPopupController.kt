/*
 * Implements the popup controller with no behaviour. It ignores all text, never reports a popup as
 * enabled, and never calls the selection callback.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.input.PopupController

/**
 * No-operation implementation of [PopupController] that does nothing.
 */
internal object NoOpRemoteAgentPopupController : PopupController<RemoteAgentListItem> {
    fun updateState(text: String) = Unit

    override fun close() = Unit

    override val isPopupEnabled: Boolean = false

    override fun highlightPrevious() = Unit

    override fun highlightNext() = Unit

    override fun select(item: RemoteAgentListItem?) = Unit
}
