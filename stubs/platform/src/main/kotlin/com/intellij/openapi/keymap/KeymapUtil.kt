// Stand-in for the IntelliJ Platform's KeymapUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
    @JvmStatic
    fun getKeystrokeText(ks: KeyStroke?): String {
        if (ks == null) return ""
        val mods = InputEvent.getModifiersExText(ks.modifiers)
        val key = if (ks.keyCode == KeyEvent.VK_UNDEFINED) ks.keyChar.toString() else KeyEvent.getKeyText(ks.keyCode)
        return if (mods.isEmpty()) key else "$mods+$key"
    }

    @JvmStatic
    fun getShortcutText(shortcut: Shortcut): String = when (shortcut) {
        is KeyboardShortcut -> getKeystrokeText(shortcut.firstKeyStroke) + (shortcut.secondKeyStroke?.let { ", " + getKeystrokeText(it) } ?: "")
        else -> shortcut.toString()
    }

    /** The first shortcut of [actionId] in the active keymap, or "" when it has none. */
    @JvmStatic
    fun getShortcutText(actionId: String): String =
        KeymapManager.getInstance().activeKeymap.getShortcuts(actionId).firstOrNull()?.let { getShortcutText(it) } ?: ""

    /**
     * Gives the first shortcut of any kind, whereas the platform picks the first keyboard
     * shortcut.
     */
    @JvmStatic
    fun getFirstKeyboardShortcutText(actionId: String): String = getShortcutText(actionId)

    @JvmStatic
    fun getFirstKeyboardShortcutText(set: ShortcutSet): String = set.shortcuts.firstOrNull()?.let { getShortcutText(it) } ?: ""

    @JvmStatic
    fun getShortcutsText(shortcuts: Array<Shortcut>): String = shortcuts.joinToString(", ") { getShortcutText(it) }

    @JvmStatic
    fun getActiveKeymapShortcuts(actionId: String?): ShortcutSet =
        com.intellij.openapi.actionSystem.CustomShortcutSet(*KeymapManager.getInstance().activeKeymap.getShortcuts(actionId))
}
