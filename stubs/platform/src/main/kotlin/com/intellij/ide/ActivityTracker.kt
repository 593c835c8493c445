// Stand-in for the IntelliJ Platform's ActivityTracker: a plain host implementation, not the real platform.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

/** Counts "something changed" events; toolbars re-run update() on their own timer in the host. */
class ActivityTracker private constructor() {
    private val count = AtomicInteger()

    fun inc() { count.incrementAndGet() }

    val currentCount: Int get() = count.get()

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic
        fun getInstance(): ActivityTracker = instance
    }
}
