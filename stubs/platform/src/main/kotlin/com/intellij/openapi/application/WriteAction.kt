// Stand-in for the IntelliJ Platform's WriteAction: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object WriteAction {
    @JvmStatic
    fun run(action: Runnable) = ApplicationManager.getApplication().runWriteAction(action)

    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = ApplicationManager.getApplication().runWriteAction(action)

    @JvmStatic
    fun runAndWait(action: Runnable) = ApplicationManager.getApplication().invokeAndWait { run(action) }

    @JvmStatic
    fun <T, E : Throwable> computeAndWait(action: ThrowableComputable<T, E>): T =
        invokeAndWaitIfNeeded { compute(action) }
}
