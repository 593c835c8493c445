// Stand-in for the IntelliJ Platform's PerformInBackgroundOption: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

interface PerformInBackgroundOption {
    fun shouldStartInBackground(): Boolean = true

    companion object {
        @JvmField val ALWAYS_BACKGROUND: PerformInBackgroundOption = object : PerformInBackgroundOption {}
        @JvmField val DEAF: PerformInBackgroundOption = ALWAYS_BACKGROUND
    }
}
