// Stand-in for the IntelliJ Platform's ListPopup: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

/** A popup listing the values of a [ListPopupStep]. */
interface ListPopup : JBPopup {
    val listStep: ListPopupStep<*>
    fun handleSelect(handleFinalChoices: Boolean)
    fun setHandleAutoSelectionBeforeShow(autoHandle: Boolean) {}
}
