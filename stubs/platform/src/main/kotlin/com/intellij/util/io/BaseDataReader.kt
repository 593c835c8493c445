// Stand-in for the IntelliJ Platform's BaseDataReader: a plain host implementation, not the real platform.
package com.intellij.util.io

/** A reader of a stream on its own thread; [SleepingPolicy] says how long to wait between polls. */
abstract class BaseDataReader(protected val sleepingPolicy: SleepingPolicy) {
    fun interface SleepingPolicy {
        fun getTimeToSleep(wasActive: Boolean): Int

        companion object {
            /** Reads block until data arrives: nothing to sleep. */
            @JvmField
            val BLOCKING: SleepingPolicy = SleepingPolicy { 0 }

            @JvmField
            val SIMPLE: SleepingPolicy = SleepingPolicy { wasActive -> if (wasActive) 1 else 5 }

            @JvmField
            val NON_BLOCKING: SleepingPolicy = SIMPLE
        }
    }
}
