// Stand-in for the IntelliJ Platform's ListPopupStep: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

/** A popup step showing a list of values. */
interface ListPopupStep<T> : PopupStep<T> {
    val values: List<T>
    fun isSelectable(value: T): Boolean
    fun getIconFor(value: T): Icon?
    fun getTextFor(value: T): String
    fun getSeparatorAbove(value: T): ListSeparator?
    val defaultOptionIndex: Int
}
