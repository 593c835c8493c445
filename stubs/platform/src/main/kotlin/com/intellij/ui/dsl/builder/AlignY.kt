// Stand-in for the IntelliJ Platform's Kotlin UI DSL AlignY: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class AlignY : Align {
    TOP, CENTER, BOTTOM, FILL;
    override val y: AlignY? get() = this
    operator fun plus(x: AlignX): Align = Align.Both(x, this)
}
