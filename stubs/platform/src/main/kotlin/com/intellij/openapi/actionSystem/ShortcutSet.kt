// Stand-in for the IntelliJ Platform's ShortcutSet: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface ShortcutSet {
    val shortcuts: Array<Shortcut>
    fun hasShortcuts(): Boolean = shortcuts.isNotEmpty()
}
