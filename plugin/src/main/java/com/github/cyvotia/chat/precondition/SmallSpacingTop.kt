/*
 * Size selector that targets only the top side; ChatNotReachableLabelGaps applies it at small
 * size.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val SmallSpacingTop: Spacing.Size.() -> Unit = { top() }
