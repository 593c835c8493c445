// Stand-in for the IntelliJ Platform's ActionPromoter: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

/** Reorders actions that share a shortcut (extension point `com.intellij.actionPromoter`). */
interface ActionPromoter {
    fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? = null
    fun suppress(actions: List<AnAction>, context: DataContext): List<AnAction>? = null
}
