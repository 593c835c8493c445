/*
 * Collects four side insets through chained setters that all return the same Spacing, then
 * converts them to grid-layout Gaps. The small, medium and large helpers run a block against a
 * Size holding a scaled preset, and that block writes into this Spacing.
 */
package com.github.cyvotia.ui

import com.intellij.ui.dsl.gridLayout.Gaps
import com.intellij.util.ui.JBUI

class Spacing {
    /**
     * Stored as given with no scaling. Each setter overwrites, so the last write to a side wins.
     */
    var top = 0
    var bottom = 0
    var left = 0
    var right = 0

    fun top(size: Int) = apply { this.top = size }

    fun bottom(size: Int) = apply { this.bottom = size }

    fun topAndBottom(size: Int) = top(size).bottom(size)

    fun left(size: Int) = apply { this.left = size }

    fun right(size: Int) = apply { this.right = size }

    fun leftAndRight(size: Int) = left(size).right(size)

    fun topAndLeft(size: Int) = top(size).left(size)

    fun topAndLeftAndBottom(size: Int) = topAndLeft(size).bottom(size)

    fun all(size: Int) = topAndBottom(size).leftAndRight(size)

    /**
     * This returns the block's Unit, not the Spacing, so it ends a chain. With no block it sets
     * all four sides to SMALL.
     */
    fun small(init: Size.() -> Unit = { all() }) = init(Size(SMALL))

    fun medium(init: Size.() -> Unit = { all() }) = init(Size(MEDIUM))

    fun large(init: Size.() -> Unit = { all() }) = init(Size(LARGE))

    /**
     * Gaps takes top, left, bottom, right, so the fields are reordered to fit that order.
     */
    fun toGaps() = Gaps(top, left, bottom, right)

    // Applies a preset size, adjusted by add/sub, to the enclosing Spacing
    inner class Size(private val size: Int) {
        // At scale 1, small { all(add = 2, sub = 1) } sets every side to 5 + 2 - 1 = 6. Unlike the
        // preset, add and sub are not scaled.
        fun all(add: Int = 0, sub: Int = 0) = this@Spacing.all(size + add - sub)

        // offset is a scaled extra on top of the preset, e.g. small { top(offset = 2) }.
        fun top(add: Int = 0, sub: Int = 0, offset: Int = 0) = this@Spacing.top(size + add - sub + JBUI.scale(offset))

        fun bottom(add: Int = 0, sub: Int = 0) = this@Spacing.bottom(size + add - sub)

        fun topAndBottom(add: Int = 0, sub: Int = 0) = this@Spacing.topAndBottom(size + add - sub)

        fun left(add: Int = 0, sub: Int = 0) = this@Spacing.left(size + add - sub)

        fun right(add: Int = 0, sub: Int = 0) = this@Spacing.right(size + add - sub)

        fun leftAndRight(add: Int = 0, sub: Int = 0) = this@Spacing.leftAndRight(size + add - sub)

        fun topAndLeft(add: Int = 0, sub: Int = 0) = this@Spacing.topAndLeft(size + add - sub)

        fun topAndLeftAndBottom(add: Int = 0, sub: Int = 0) = this@Spacing.topAndLeftAndBottom(size + add - sub)
    }

    /**
     * These getters call JBUI.scale on every read, so presets follow the current UI scale: 5, 10
     * and 20 at scale 1, and 10, 20 and 40 at scale 2.
     */
    companion object {
        val SMALL: Int
            get() = JBUI.scale(5)
        val MEDIUM: Int
            get() = JBUI.scale(10)
        val LARGE: Int
            get() = JBUI.scale(20)
    }
}
