/*
 * Makes one label row for a reachability detail, prefixing its label with a bullet and styling it
 * with ChatNotReachableLabelCell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.dsl.label
import com.intellij.ui.dsl.builder.Row

internal fun reachabilityDetailRow(detail: ChatReachabilityDetail): Row.() -> Unit =
    { label("• ${detail.label}", ChatNotReachableLabelCell) }
