// Stand-in for the IntelliJ Platform's com.intellij.ui.util size helpers: a plain host implementation, not the real platform.
package com.intellij.ui.util

import java.awt.Dimension
import java.awt.Insets
import javax.swing.JComponent

/** Left plus right inset. */
val Insets.width: Int
    @JvmName("insetsWidth") get() = left + right
/** Top plus bottom inset. */
val Insets.height: Int
    @JvmName("insetsHeight") get() = top + bottom
fun Insets.getWidth(): Int = left + right
fun Insets.getHeight(): Int = top + bottom

var JComponent.preferredWidth: Int
    @JvmName("preferredWidthProperty") get() = preferredSize.width
    @JvmName("preferredWidthProperty") set(value) { preferredSize = Dimension(value, preferredSize.height) }
var JComponent.preferredHeight: Int
    @JvmName("preferredHeightProperty") get() = preferredSize.height
    @JvmName("preferredHeightProperty") set(value) { preferredSize = Dimension(preferredSize.width, value) }
var JComponent.minimumWidth: Int
    @JvmName("minimumWidthProperty") get() = minimumSize.width
    @JvmName("minimumWidthProperty") set(value) { minimumSize = Dimension(value, minimumSize.height) }
var JComponent.minimumHeight: Int
    @JvmName("minimumHeightProperty") get() = minimumSize.height
    @JvmName("minimumHeightProperty") set(value) { minimumSize = Dimension(minimumSize.width, value) }

fun JComponent.setPreferredWidth(width: Int) { preferredWidth = width }
fun JComponent.setMinimumWidth(width: Int) { minimumWidth = width }
fun JComponent.setPreferredHeight(height: Int) { preferredHeight = height }
fun JComponent.setMinimumHeight(height: Int) { minimumHeight = height }
