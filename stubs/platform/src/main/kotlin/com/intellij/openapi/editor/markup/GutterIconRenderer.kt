package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's GutterIconRenderer: a plain host implementation, not the real platform.
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

/**
 * Here equals and hashCode stay optional; the platform class declares both abstract.
 */
abstract class GutterIconRenderer {
    abstract fun getIcon(): Icon
    open fun getTooltipText(): String? = null
    open fun getClickAction(): AnAction? = null
    open fun getMiddleButtonClickAction(): AnAction? = null
    open fun getPopupMenuActions(): com.intellij.openapi.actionSystem.ActionGroup? = null
    open fun isNavigateAction(): Boolean = false
    open fun isDumbAware(): Boolean = false
    open fun getAlignment(): Alignment = Alignment.CENTER
    open fun getAccessibleName(): String? = getTooltipText()

    enum class Alignment { LEFT, RIGHT, CENTER, LINE_NUMBERS }
}
