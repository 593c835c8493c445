/*
 * Size selector that targets only the top side; ChatNotReachableLinkGaps applies it at medium
 * size.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.Spacing

internal val MediumSpacingTop: Spacing.Size.() -> Unit = { top() }
