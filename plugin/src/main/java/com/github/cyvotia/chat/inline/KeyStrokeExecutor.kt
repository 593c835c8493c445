package com.github.cyvotia.chat.inline

import javax.swing.KeyStroke

/**
 * A component (the inline chat) that can take over an editor key stroke; returns true when it handled it.
 */
interface KeyStrokeExecutor {
    fun executeKeyStroke(keyStroke: KeyStroke): Boolean
}
