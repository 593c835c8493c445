// Stand-in for the IntelliJ Platform's ProgressIndicator: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

interface ProgressIndicator {
    fun start()
    fun stop()
    val isRunning: Boolean
    fun cancel()
    val isCanceled: Boolean
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    fun pushState() {}
    fun popState() {}
    fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
    val isModal: Boolean get() = false
}
