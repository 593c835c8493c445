// Stand-in for the IntelliJ Platform's WindowManagerEx: a plain host implementation, not the real platform.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.WindowManager

abstract class WindowManagerEx : WindowManager() {
    abstract val mostRecentFocusedWindow: java.awt.Window?

    companion object {
        @JvmStatic
        fun getInstanceEx(): WindowManagerEx = getInstance() as WindowManagerEx
    }
}
