/*
 * Size configurator whose only step is calling all() on the given size.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal object ChatXLargeSizeLambda : (Spacing.Size) -> Unit {
    override fun invoke(size: Spacing.Size) {
        size.all()
    }
}
