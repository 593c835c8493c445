// Stand-in for the IntelliJ Platform's Kotlin UI DSL RowLayout: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }
