// Stand-in for the IntelliJ Platform's JBDimension: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Dimension

open class JBDimension(width: Int, height: Int) : Dimension(width, height) {
    companion object {
        @JvmStatic fun create(size: Dimension): JBDimension = JBDimension(size.width, size.height)
    }
}
