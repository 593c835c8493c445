// Stand-in for the IntelliJ Platform's Gray: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Color

/** Grey shades by value: Gray._120 is rgb(120,120,120), Gray.x4D is rgb(0x4D,0x4D,0x4D). */
class Gray private constructor(level: Int) : Color(level, level, level) {
    fun withAlpha(alpha: Int): Color = Color(red, green, blue, alpha)

    companion object {
        @JvmStatic fun get(level: Int): Gray = Gray(level)
        @JvmField val _0 = Gray(0)
        @JvmField val _100 = Gray(100)
        @JvmField val _120 = Gray(120)
        @JvmField val _128 = Gray(128)
        @JvmField val _153 = Gray(153)
        @JvmField val _200 = Gray(200)
        @JvmField val _255 = Gray(255)
        @JvmField val x4D = Gray(0x4D)
        @JvmField val x78 = Gray(0x78)
        @JvmField val x99 = Gray(0x99)
        @JvmField val xCD = Gray(0xCD)
    }
}
