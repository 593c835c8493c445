// Stand-in for the IntelliJ Platform's Kotlin UI DSL VerticalAlign: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

enum class VerticalAlign { TOP, CENTER, BOTTOM, FILL }
