// Stand-in for the IntelliJ Platform's Kotlin UI DSL RightGap: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class RightGap(val size: Int) { SMALL(6), COLUMNS(16) }
