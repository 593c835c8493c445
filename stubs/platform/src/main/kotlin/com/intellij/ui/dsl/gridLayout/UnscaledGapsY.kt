// Stand-in for the IntelliJ Platform's Kotlin UI DSL UnscaledGapsY: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGapsY(val top: Int = 0, val bottom: Int = 0) {
    companion object { @JvmField val EMPTY = UnscaledGapsY() }
}
