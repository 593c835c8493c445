/*
 * Adds a default keyboard shortcut for an action to the active keymap. The shortcut is skipped
 * when the keystroke already conflicts, unless conflicts are ignored. Any exception is logged as a
 * warning rather than thrown.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.KeyStroke

object ShortCutUtil {

    val log: GitHubLogger = GitHubLogger(ShortCutUtil::class.java)

    /**
     * keyBinding is read by Swing's KeyStroke.getKeyStroke text form, such as "ctrl shift A".
     */
    fun addActionShortcut(actionId: String, keyBinding: String, ignoreConflicts: Boolean = false) {
        try {
            val keymapManager = KeymapManager.getInstance()

            // skip registration when the shortcut is already taken, unless conflicts are ignored
            val shortcut = KeyboardShortcut(KeyStroke.getKeyStroke(keyBinding), null)
            // With ignoreConflicts true, the keystroke is added even though the conflicting
            // actions keep their binding.
            if (keymapManager.activeKeymap.getConflicts(actionId, shortcut).isNotEmpty() && !ignoreConflicts) {
                log.warn("Failed to register default shortcut for $actionId because it was already taken")
            } else {
                keymapManager.activeKeymap.addShortcut(actionId, shortcut)
            }
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }
    }
}
