// Stand-in for the IntelliJ Platform's Kotlin UI DSL LabelPosition: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class LabelPosition { LEFT, TOP }
