// Stand-in for the IntelliJ Platform's Kotlin UI DSL VerticalGaps: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

data class VerticalGaps(val top: Int = 0, val bottom: Int = 0) {
    val height: Int get() = top + bottom
    companion object { @JvmField val EMPTY = VerticalGaps() }
}
