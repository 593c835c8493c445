/*
 * Link spacing: only a medium gap on top, which separates the link from the rows above.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val ChatNotReachableLinkGaps: Spacing.() -> Unit = {
    medium(MediumSpacingTop)
}
