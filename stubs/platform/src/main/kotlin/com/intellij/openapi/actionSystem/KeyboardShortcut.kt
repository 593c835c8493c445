// Stand-in for the IntelliJ Platform's KeyboardShortcut: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
    override val isKeyboard: Boolean get() = true

    override fun startsWith(shortcut: Shortcut): Boolean = shortcut is KeyboardShortcut && shortcut.firstKeyStroke == firstKeyStroke

    override fun equals(other: Any?): Boolean = other is KeyboardShortcut && other.firstKeyStroke == firstKeyStroke && other.secondKeyStroke == secondKeyStroke
    override fun hashCode(): Int = firstKeyStroke.hashCode() * 31 + (secondKeyStroke?.hashCode() ?: 0)
    override fun toString(): String = "[$firstKeyStroke" + (secondKeyStroke?.let { ", $it" } ?: "") + "]"

    companion object {
        /** Parses `control shift A` (the plugin.xml keystroke form; `ctrl` is accepted too). */
        @JvmStatic
        fun fromString(s: String): KeyboardShortcut = KeyboardShortcut(parse(s) ?: throw IllegalArgumentException("Bad keystroke: $s"), null)

        @JvmStatic
        fun parse(s: String?): KeyStroke? {
            if (s.isNullOrBlank()) return null
            // Upper-cases key names and maps cmd or command to meta, so "cmd a" becomes "meta A";
            // Swing's KeyStroke.getKeyStroke on its own returns null for lower-case key names and
            // for cmd.
            val norm = s.trim().split(Regex("\\s+")).joinToString(" ") { t ->
                when (t.lowercase()) {
                    "ctrl", "control" -> "control"
                    "alt" -> "alt"
                    "shift" -> "shift"
                    "meta", "cmd", "command" -> "meta"
                    "altgraph" -> "altGraph"
                    else -> t.uppercase()
                }
            }
            return KeyStroke.getKeyStroke(norm)
        }
    }
}
