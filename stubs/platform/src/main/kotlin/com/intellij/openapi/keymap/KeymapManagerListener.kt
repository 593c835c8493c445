// Stand-in for the IntelliJ Platform's KeymapManagerListener: a plain host implementation, not the real platform.
package com.intellij.openapi.keymap

interface KeymapManagerListener {
    fun activeKeymapChanged(keymap: Keymap?) {}
    fun shortcutChanged(keymap: Keymap, actionId: String) {}
}
