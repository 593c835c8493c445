/*
 * Size selector that targets only the left side; ChatNotReachableLabelGaps applies it at medium
 * size.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val MediumSpacingLeft: Spacing.Size.() -> Unit = { left() }
