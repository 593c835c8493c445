/*
 * Private immutable popup entry with text, icon, enabled flag and callback.
 */
package com.github.cyvotia.chat.inline

import javax.swing.Icon

private data class PopupAction(
    val text: String,
    val icon: Icon,
    val enabled: Boolean = true,
    val action: () -> Unit
)
