/*
 * Reads and adds keyboard shortcuts in the IDE's active keymap, keyed by action ID. A lookup
 * returns display text for the first keyboard shortcut bound to the action. Registering turns a
 * key binding string into a keystroke and adds it, unless another action already holds that
 * keystroke. The four-argument overload first picks a per-keymap override by the active keymap's
 * name, then hands off to the three-argument form. Every method catches exceptions, returning null
 * or logging a warning instead.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import javax.swing.KeyStroke

object ShortCutUtil {
    val log = GitHubLogger(this::class.java)

    /**
     * Get the keyboard shortcut for a given action
     * @param actionId The ID of the action
     * @return The shortcut string or null if not found
     */
    fun getShortcutForAction(actionId: String): String? {
        return try {
            val keymap = KeymapManager.getInstance().activeKeymap
            val shortcuts = keymap.getShortcuts(actionId)
            if (shortcuts.isNotEmpty()) {
                // Mouse and other non-keyboard shortcuts are skipped; if none is a keyboard
                // shortcut, the let below yields null.
                val keyboardShortcut = shortcuts.filterIsInstance<KeyboardShortcut>().firstOrNull()
                keyboardShortcut?.let { KeymapUtil.getShortcutText(it) }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun addActionShortcut(actionId: String, keyBinding: String, ignoreConflicts: Boolean = false) {
        try {
            val keymapManager = KeymapManager.getInstance()
            // A null second keystroke makes this a single-stroke shortcut; the binding must use
            // the KeyStroke.getKeyStroke string format.
            val keyboardShortcut = KeyboardShortcut(KeyStroke.getKeyStroke(keyBinding), null)
            val conflicts = keymapManager.activeKeymap.getConflicts(actionId, keyboardShortcut)
            if (conflicts.isNotEmpty() && !ignoreConflicts) {
                log.warn("Failed to register default shortcut for $actionId because it was already taken")
                return;
            }

            keymapManager.activeKeymap.addShortcut(actionId, keyboardShortcut)
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }
    }

    fun addActionShortcut(actionId: String, defaultKeyBinding: String, ignoreConflicts: Boolean, overrideKeyBindings: Map<String, String> = mapOf()) {
        try {
            val keymapManager = KeymapManager.getInstance()
            // Example: if the overrides map the active keymap's name to another binding, that
            // binding is used; under any other keymap the default applies.
            val keyBinding = overrideKeyBindings[keymapManager.activeKeymap.name] ?: defaultKeyBinding
            addActionShortcut(actionId, keyBinding, ignoreConflicts)
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }
    }
}
