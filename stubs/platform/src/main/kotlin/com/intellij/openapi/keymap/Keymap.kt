// Stand-in for the IntelliJ Platform's Keymap: a plain host implementation, not the real platform.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Shortcut
import javax.swing.KeyStroke

interface Keymap {
    val name: String
    val presentableName: String get() = name
    val actionIds: Array<String>
    fun getShortcuts(actionId: String?): Array<Shortcut>
    fun getShortcuts(action: AnAction): Array<Shortcut>
    fun getActionIds(keyStroke: KeyStroke): Array<String>
    fun getActionIds(shortcut: Shortcut): Array<String>
    fun addShortcut(actionId: String, shortcut: Shortcut)
    /** Other actions bound to the same first keystroke as [shortcut], with their clashing shortcuts. */
    fun getConflicts(actionId: String, shortcut: com.intellij.openapi.actionSystem.KeyboardShortcut): Map<String, List<com.intellij.openapi.actionSystem.KeyboardShortcut>> =
        getActionIds(shortcut.firstKeyStroke).filter { it != actionId }.associateWith { id ->
            getShortcuts(id).filterIsInstance<com.intellij.openapi.actionSystem.KeyboardShortcut>().filter { it.firstKeyStroke == shortcut.firstKeyStroke }
        }
    fun removeShortcut(actionId: String, shortcut: Shortcut)
    fun removeAllActionShortcuts(actionId: String)
}
