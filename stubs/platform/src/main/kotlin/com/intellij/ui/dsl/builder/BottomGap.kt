// Stand-in for the IntelliJ Platform's Kotlin UI DSL BottomGap: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class BottomGap(val size: Int) { NONE(0), SMALL(8), MEDIUM(20) }
