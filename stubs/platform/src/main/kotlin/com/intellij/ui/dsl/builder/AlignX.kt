// Stand-in for the IntelliJ Platform's Kotlin UI DSL AlignX: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

enum class AlignX : Align {
    LEFT, CENTER, RIGHT, FILL;
    override val x: AlignX? get() = this
    operator fun plus(y: AlignY): Align = Align.Both(this, y)
}
