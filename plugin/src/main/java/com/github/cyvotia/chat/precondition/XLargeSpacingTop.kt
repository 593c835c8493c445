/*
 * Size selector that targets only the top side, with the same body as MediumSpacingTop and
 * SmallSpacingTop.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val XLargeSpacingTop: Spacing.Size.() -> Unit = { top() }
