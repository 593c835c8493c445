// Stand-in for the IntelliJ Platform's AnActionResult: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

class AnActionResult private constructor(private val failure: Throwable?, private val ignored: Boolean) {
    val isPerformed: Boolean get() = failure == null && !ignored
    val isIgnored: Boolean get() = ignored
    val failureCause: Throwable? get() = failure

    companion object {
        @JvmField val PERFORMED = AnActionResult(null, false)
        @JvmField val IGNORED = AnActionResult(null, true)

        @JvmStatic
        fun failed(cause: Throwable): AnActionResult = AnActionResult(cause, false)
    }
}
