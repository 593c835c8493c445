/*
 * Pairs a response's disposable with a cancel callback so both can be ended together.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.platform.utils.safelyDispose
import com.intellij.openapi.Disposable

/**
 * Represents an active response
 */
internal data class ActiveResponse(
    private val disposable: Disposable,
    private val onCancel: () -> Unit
) {
    fun cancel(isFiltered: Boolean) {
        // Filtered responses skip the callback but are still disposed.
        if (!isFiltered) {
            onCancel()
        }
        disposable.safelyDispose()
    }
}
