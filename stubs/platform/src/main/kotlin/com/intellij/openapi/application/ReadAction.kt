// Stand-in for the IntelliJ Platform's ReadAction: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
    @JvmStatic
    fun run(action: Runnable) = ApplicationManager.getApplication().runReadAction(action)

    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = ApplicationManager.getApplication().runReadAction(action)
}
