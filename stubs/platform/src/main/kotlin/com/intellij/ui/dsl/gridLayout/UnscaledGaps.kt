// Stand-in for the IntelliJ Platform's Kotlin UI DSL UnscaledGaps: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
    fun toGaps(): Gaps = Gaps(top, left, bottom, right)
    companion object { @JvmField val EMPTY = UnscaledGaps() }
}
