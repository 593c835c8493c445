// Stand-in for the IntelliJ Platform (not part of the product): only what the plugin calls.
package com.intellij.util

object ConcurrencyUtil {
    /** Runs [runnable] with the current thread renamed to [name], then restores the name. */
    @JvmStatic
    fun underThreadNameRunnable(name: String, runnable: Runnable): Runnable = Runnable {
        val thread = Thread.currentThread()
        val old = thread.name
        thread.name = name
        try {
            runnable.run()
        } finally {
            thread.name = old
        }
    }
}
