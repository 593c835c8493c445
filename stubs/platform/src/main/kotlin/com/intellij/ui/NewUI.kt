// Stand-in for the IntelliJ Platform's NewUI switch: a plain host implementation, not the real platform.
package com.intellij.ui

/** The host has the classic UI only. */
object NewUI {
    @JvmStatic fun isEnabled(): Boolean = false
}
