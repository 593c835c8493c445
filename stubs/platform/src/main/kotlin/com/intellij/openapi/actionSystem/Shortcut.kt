// Stand-in for the IntelliJ Platform's Shortcut: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

abstract class Shortcut {
    abstract val isKeyboard: Boolean
    abstract fun startsWith(shortcut: Shortcut): Boolean
}
