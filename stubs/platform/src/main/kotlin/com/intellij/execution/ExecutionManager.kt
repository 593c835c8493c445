// Stand-in for the IntelliJ Platform's ExecutionManager: a plain host implementation, not the real platform.
package com.intellij.execution

import com.intellij.util.messages.Topic

/** Holds the project topic on which run/debug processes report their phases. */
abstract class ExecutionManager {
    companion object {
        @JvmField
        val EXECUTION_TOPIC: Topic<ExecutionListener> =
            Topic.create("configuration executed", ExecutionListener::class.java)
    }
}
