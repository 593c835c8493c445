// Stand-in for the IntelliJ Platform's ScalableIcon: a plain host implementation, not the real platform.
package com.intellij.openapi.util

import javax.swing.Icon

interface ScalableIcon : Icon {
    fun getScale(): Float = 1f
    fun scale(scaleFactor: Float): Icon = this
}
