// Stand-in for the IntelliJ Platform's JBValue: a plain host implementation, not the real platform.
package com.intellij.util.ui

/** A size in unscaled pixels (scale is 1 in this host). */
open class JBValue(private val value: Float) {
    open val float: Float get() = value
    open fun get(): Int = Math.round(value)
    open fun getUnscaled(): Float = value
}
