/*
 * Label spacing: a small gap on top plus a medium gap on the left, which indents the bullets.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val ChatNotReachableLabelGaps: Spacing.() -> Unit = {
    small(SmallSpacingTop)
    medium(MediumSpacingLeft)
}
