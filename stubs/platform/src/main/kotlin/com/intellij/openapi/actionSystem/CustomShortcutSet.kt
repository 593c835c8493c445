// Stand-in for the IntelliJ Platform's CustomShortcutSet: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

open class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
    private val list: Array<Shortcut> = arrayOf(*shortcuts)

    constructor(keyStroke: KeyStroke) : this(KeyboardShortcut(keyStroke, null))

    override val shortcuts: Array<Shortcut> get() = list.copyOf()

    companion object {
        @JvmField
        val EMPTY: ShortcutSet = CustomShortcutSet()

        @JvmStatic
        fun fromString(vararg keyboardShortcuts: String): CustomShortcutSet =
            CustomShortcutSet(*keyboardShortcuts.map { KeyboardShortcut.fromString(it) as Shortcut }.toTypedArray())
    }
}
