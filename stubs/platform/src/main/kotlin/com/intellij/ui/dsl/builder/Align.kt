// Stand-in for the IntelliJ Platform's Kotlin UI DSL Align: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

/** A cell alignment: horizontal ([AlignX]), vertical ([AlignY]) or both. */
interface Align {
    val x: AlignX? get() = null
    val y: AlignY? get() = null

    /** Both directions at once. */
    class Both(override val x: AlignX, override val y: AlignY) : Align

    companion object {
        val FILL: Align by lazy { Both(AlignX.FILL, AlignY.FILL) }
        val CENTER: Align by lazy { Both(AlignX.CENTER, AlignY.CENTER) }
    }
}
