// Stand-in for the IntelliJ Platform's Toggleable: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key

interface Toggleable {
    companion object {
        @JvmField
        val SELECTED_KEY: Key<Boolean> = Key.create("selected")

        @JvmStatic
        fun isSelected(presentation: Presentation): Boolean = presentation.getClientProperty(SELECTED_KEY) == true

        @JvmStatic
        fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED_KEY, selected)
    }
}
