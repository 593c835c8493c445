/*
 * Scroll bar policies for scroll panes: show a bar only when the content overflows.
 */
package com.github.cyvotia.ui.component

import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

fun <T : JScrollPane> T.horizontalScrollBarAsNeeded(): T {
    horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
    return this
}

fun <T : JScrollPane> T.verticalScrollBarAsNeeded(): T {
    verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    return this
}
