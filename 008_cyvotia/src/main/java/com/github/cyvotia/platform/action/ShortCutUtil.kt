/*
 * Adds a default keyboard shortcut for an action to the active keymap, but only when no other
 * action holds that keystroke. A taken keystroke or any exception is logged as a warning instead
 * of being thrown.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.KeyStroke

object ShortCutUtil {
    val log: GitHubLogger = GitHubLogger(ShortCutUtil::class.java)

    fun addActionShortcut(actionId: String, keyBinding: String) {
        try {
            val keymapManager = KeymapManager.getInstance()
            val shortcut = KeyboardShortcut(KeyStroke.getKeyStroke(keyBinding), null)
            // getConflicts lists the actions already bound to this keystroke, so the shortcut is
            // added only on an empty result and existing bindings stay untouched.
            if (keymapManager.activeKeymap.getConflicts(actionId, shortcut).isEmpty()) {
                keymapManager.activeKeymap.addShortcut(actionId, shortcut)
            } else {
                log.warn("Failed to register default shortcut for $actionId because it was already taken")
            }
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }

    }

}
