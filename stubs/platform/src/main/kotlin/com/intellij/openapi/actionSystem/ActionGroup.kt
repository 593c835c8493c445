// Stand-in for the IntelliJ Platform's ActionGroup: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import java.util.function.Supplier
import javax.swing.Icon

/** A group of actions; shown as a submenu when [isPopup]. */
abstract class ActionGroup() : AnAction() {
    constructor(shortName: String?, popup: Boolean) : this() {
        templatePresentation.text = shortName
        isPopup = popup
    }
    constructor(text: String?, description: String?, icon: Icon?) : this() {
        templatePresentation.text = text
        templatePresentation.description = description
        templatePresentation.icon = icon
    }
    constructor(dynamicText: Supplier<String?>, popup: Boolean) : this(dynamicText.get(), popup)

    @set:JvmName("setPopupValue")
    var isPopup: Boolean
        get() = templatePresentation.isPopupGroup
        set(value) { templatePresentation.isPopupGroup = value }

    fun isPopup(place: String): Boolean = isPopup

    fun setPopup(popup: Boolean) { isPopup = popup }

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    open fun hideIfNoVisibleChildren(): Boolean = false

    open fun disableIfNoVisibleChildren(): Boolean = true

    /** A group by itself does nothing when performed. */
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        @JvmField
        val EMPTY_GROUP: ActionGroup = object : ActionGroup() {
            override fun getChildren(e: AnActionEvent?): Array<AnAction> = EMPTY_ARRAY
        }
    }
}
