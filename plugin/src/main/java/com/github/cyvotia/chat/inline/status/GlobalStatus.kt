package com.github.cyvotia.chat.inline.status

import java.util.concurrent.atomic.AtomicBoolean

/**
 * This is a global check, a change in any of the three status fields (isAuthOk, isFeatureFlagged, arePreconditionsMet)
 * triggers [hasChanged]. A change in [hasChanged] would trigger the global enabled/disabled subscribers.
 */
 internal class GlobalStatus {

    private val _isAuthOk = AtomicBoolean(false)

    var isAuthOk: Boolean
        get() = _isAuthOk.get()
        set(value) {
            _isAuthOk.set(value)
            updateStatus()
        }

    private val _isFeatureFlagged = AtomicBoolean(false)

    var isFeatureFlagged: Boolean
        get() = _isFeatureFlagged.get()
        set(value) {
            _isFeatureFlagged.set(value)
            updateStatus()
        }

    private val _arePreconditionsMet = AtomicBoolean(false)

    var arePreconditionsMet: Boolean
        get() = _arePreconditionsMet.get()
        set(value) {
            _arePreconditionsMet.set(value)
            updateStatus()
        }

    /**
     * Holds the overall result from before the latest recompute, so hasChanged compares the last
     * two computed results.
     */
    private val previousIsOk: AtomicBoolean = AtomicBoolean(false)
    private val _isOk: AtomicBoolean = AtomicBoolean(false)

    val isOk: Boolean get() = _isOk.get()

    /**
     * The previous value must be saved before overwriting. Otherwise hasChanged would always be
     * false.
     */
    private fun setOk(value: Boolean) {
        previousIsOk.set(isOk)
        _isOk.set(value)
    }

    /**
     * For example, with auth and flag already true, setting preconditions false→true gives
     * previous=false and isOk=true, so this is true. Setting it true again gives true/true, so
     * this is false.
     */
    val hasChanged: Boolean get() = previousIsOk.get() != isOk

    private fun updateStatus() {
        // Keeps the previous/current pair consistent when setters race.
        synchronized(this) {
            setOk(isAuthOk && isFeatureFlagged && arePreconditionsMet)
        }
    }
}
