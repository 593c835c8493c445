// Stand-in for the IntelliJ Platform's Kotlin UI DSL Gaps: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

data class Gaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
    constructor(size: Int) : this(size, size, size, size)
    val width: Int get() = left + right
    val height: Int get() = top + bottom
    companion object { @JvmField val EMPTY = Gaps(0) }
}
