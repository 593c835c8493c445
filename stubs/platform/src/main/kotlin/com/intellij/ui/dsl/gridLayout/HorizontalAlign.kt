// Stand-in for the IntelliJ Platform's Kotlin UI DSL HorizontalAlign: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.gridLayout

enum class HorizontalAlign { LEFT, CENTER, RIGHT, FILL }
