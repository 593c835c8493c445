// Stand-in for the IntelliJ Platform's ActionButtonComponent: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface ActionButtonComponent {
    fun getPopState(): Int
    fun getWidth(): Int
    fun getHeight(): Int

    companion object {
        const val NORMAL = 0
        const val POPPED = 1
        const val PUSHED = -1
        const val SELECTED = 2
    }
}
