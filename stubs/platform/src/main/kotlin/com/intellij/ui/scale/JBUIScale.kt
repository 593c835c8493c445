// Stand-in for the IntelliJ Platform's JBUIScale: a plain host implementation (scale 1), not the real platform.
package com.intellij.ui.scale

object JBUIScale {
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun scale(f: Float): Float = f
    @JvmStatic fun scaleFontSize(fontSize: Float): Int = Math.round(fontSize)
    @JvmStatic fun sysScale(): Float = 1f
    @JvmStatic fun isUsrHiDPI(): Boolean = false
}
