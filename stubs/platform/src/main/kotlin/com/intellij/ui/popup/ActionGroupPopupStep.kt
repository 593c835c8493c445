// Stand-in for the IntelliJ Platform's action popup step: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.MenuBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import javax.swing.Icon

/**
 * A list step over an action group's children (updated once when the step is made): separators go
 * above the next entry, non-popup subgroups are inlined, popup subgroups become sub-steps, and
 * choosing an action performs it after the popup has closed.
 */
class ActionGroupPopupStep(
    override val title: String?,
    group: ActionGroup,
    private val dataContext: DataContext,
    private val aid: JBPopupFactory.ActionSelectionAid?,
    private val showDisabled: Boolean,
    private val place: String = "popup",
) : ListPopupStep<ActionGroupPopupStep.Item> {

    class Item(val action: AnAction, val text: String, val icon: Icon?, val enabled: Boolean, val separator: ListSeparator?) {
        override fun toString(): String = text
    }

    private val items = ArrayList<Item>()
    private var chosen: AnAction? = null

    init { collect(group) }

    private fun collect(group: ActionGroup) {
        val ge = AnActionEvent(null, dataContext, place, group.templatePresentation.clone(), ActionManager.getInstance(), 0)
        var pendingSeparator: ListSeparator? = null
        for (child in group.getChildren(ge)) {
            if (child is Separator) {
                if (items.isNotEmpty()) pendingSeparator = ListSeparator(child.text ?: "")
                continue
            }
            if (child is ActionGroup && !child.isPopup) {
                val before = items.size
                collect(child)
                if (pendingSeparator != null && items.size > before) {
                    val f = items[before]
                    items[before] = Item(f.action, f.text, f.icon, f.enabled, f.separator ?: pendingSeparator)
                    pendingSeparator = null
                }
                continue
            }
            val e = MenuBuilder.updatedPresentation(child, place, dataContext)
            val p = e.presentation
            if (!p.isVisible) continue
            if (!p.isEnabled && !showDisabled) continue
            var text = p.text ?: ""
            if (aid == JBPopupFactory.ActionSelectionAid.NUMBERING && items.size < 9) text = "${items.size + 1}. $text"
            items += Item(child, text, p.icon, p.isEnabled, pendingSeparator)
            pendingSeparator = null
        }
    }

    override val values: List<Item> get() = items
    override fun isSelectable(value: Item): Boolean = value.enabled
    override fun getIconFor(value: Item): Icon? = value.icon
    override fun getTextFor(value: Item): String = value.text
    override fun getSeparatorAbove(value: Item): ListSeparator? = value.separator
    override val defaultOptionIndex: Int get() = -1
    override fun hasSubstep(selectedValue: Item): Boolean = selectedValue.action is ActionGroup
    override fun canceled() {}
    override fun isSpeedSearchEnabled(): Boolean = aid == JBPopupFactory.ActionSelectionAid.SPEEDSEARCH

    override fun onChosen(selectedValue: Item, finalChoice: Boolean): PopupStep<*>? {
        val a = selectedValue.action
        if (a is ActionGroup) return ActionGroupPopupStep(selectedValue.text, a, dataContext, aid, showDisabled, place)
        chosen = a
        return PopupStep.FINAL_CHOICE
    }

    override val finalRunnable: Runnable?
        get() = chosen?.let { a -> Runnable { ActionUtil.invokeAction(a, dataContext, place, null) } }
}
