// Stand-in for the IntelliJ Platform's EDT: a plain host implementation, not the real platform.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object EDT {
    @JvmStatic fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
    @JvmStatic fun assertIsEdt() = check(isCurrentThreadEdt()) { "Access is allowed from the event dispatch thread only" }
}
