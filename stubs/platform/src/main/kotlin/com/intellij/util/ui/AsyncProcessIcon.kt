// Stand-in for the IntelliJ Platform's AsyncProcessIcon: a plain host implementation, not the real platform.
package com.intellij.util.ui

import com.intellij.ui.AnimatedIcon
import javax.swing.JLabel

/** A spinning progress indicator (an animated label). */
open class AsyncProcessIcon(name: String) : JLabel(AnimatedIcon.Default()) {
    init { this.name = name }
    fun resume() { isVisible = true }
    fun suspend() { isVisible = false }
    fun dispose() {}
}
