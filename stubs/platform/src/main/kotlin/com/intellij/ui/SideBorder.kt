// Stand-in for the IntelliJ Platform's SideBorder: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Color
import javax.swing.border.MatteBorder

/** A one-pixel border on the chosen sides. */
open class SideBorder(color: Color, sides: Int) :
    MatteBorder(if (sides and TOP != 0) 1 else 0, if (sides and LEFT != 0) 1 else 0, if (sides and BOTTOM != 0) 1 else 0, if (sides and RIGHT != 0) 1 else 0, color) {
    companion object {
        const val NONE = 0
        const val LEFT = 1
        const val TOP = 2
        const val RIGHT = 4
        const val BOTTOM = 8
        const val ALL = LEFT or TOP or RIGHT or BOTTOM
    }
}
