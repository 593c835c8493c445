/*
 * Replaces the system clipboard contents with the given text, passing no ownership callback.
 */
package com.github.cyvotia.chat.utils

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

fun copyToClipBoard(text: String?) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    clipboard.setContents(StringSelection(text), null)
}
