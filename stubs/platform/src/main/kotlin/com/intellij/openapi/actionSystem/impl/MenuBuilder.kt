// Stand-in for the IntelliJ Platform's menu building: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/** Fills Swing menus from action groups, running update() for each child when the menu opens. */
object MenuBuilder {
    fun updatedPresentation(action: AnAction, place: String, context: DataContext): AnActionEvent {
        val e = AnActionEvent(null, context, place, action.templatePresentation.clone(), ActionManager.getInstance(), 0, isFromContextMenu = place.contains("Popup"))
        try { action.update(e) } catch (t: Throwable) {
            if (t !is com.intellij.openapi.progress.ProcessCanceledException)
                com.intellij.openapi.diagnostic.Logger.getInstance(MenuBuilder::class.java).warn("update of $action failed: $t")
            e.presentation.isEnabledAndVisible = false
        }
        return e
    }

    /** A JMenu for a popup group; its items are rebuilt each time it opens. */
    fun menuFor(group: ActionGroup, place: String, context: () -> DataContext): JMenu {
        val menu = JMenu(group.templatePresentation.text ?: "")
        menu.addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent?) {
                menu.removeAll()
                fill(menu, group, place, context)
            }
            override fun menuDeselected(e: MenuEvent?) {}
            override fun menuCanceled(e: MenuEvent?) {}
        })
        return menu
    }

    fun fill(target: JComponent, group: ActionGroup, place: String, context: () -> DataContext) {
        val ctx = context()
        val ge = AnActionEvent(null, ctx, place, group.templatePresentation.clone(), ActionManager.getInstance(), 0)
        // Starting as true drops leading separators and collapses repeated ones, but a separator
        // that ends the group is still added, while the platform's menus trim trailing separators;
        // a separator's title text is never shown here.
        var lastWasSeparator = true
        for (child in group.getChildren(ge)) {
            when {
                child is Separator -> {
                    if (!lastWasSeparator) { addSeparator(target); lastWasSeparator = true }
                }
                child is ActionGroup && !child.isPopup -> {
                    val before = target.componentCount
                    fill(target, child, place, context)
                    if (target.componentCount > before) lastWasSeparator = false
                }
                child is ActionGroup -> {
                    val e = updatedPresentation(child, place, ctx)
                    if (!e.presentation.isVisible) continue
                    val sub = menuFor(child, place, context)
                    sub.text = e.presentation.text ?: ""
                    target.add(sub)
                    lastWasSeparator = false
                }
                else -> {
                    val e = updatedPresentation(child, place, ctx)
                    if (!e.presentation.isVisible) continue
                    val item: JMenuItem = if (child is Toggleable) JCheckBoxMenuItem(e.presentation.text, Toggleable.isSelected(e.presentation))
                    else JMenuItem(e.presentation.text ?: "")
                    item.icon = e.presentation.icon
                    item.isEnabled = e.presentation.isEnabled
                    item.toolTipText = e.presentation.description
                    ActionManager.getInstance().getId(child)?.let { id ->
                        val ks = KeymapManager.getInstance().activeKeymap.getShortcuts(id).filterIsInstance<KeyboardShortcut>().firstOrNull()
                        if (ks != null && ks.secondKeyStroke == null) item.accelerator = ks.firstKeyStroke
                    }
                    item.addActionListener { ActionUtil.invokeAction(child, ctx, place, null) }
                    target.add(item)
                    lastWasSeparator = false
                }
            }
        }
    }

    /** Shows the action group [groupId] as a right-click menu of [component] at ([x], [y]); its actions get [component]'s data. */
    @JvmStatic
    fun showPopup(groupId: String, place: String, component: JComponent, x: Int, y: Int) {
        val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return
        val menu = ActionManager.getInstance().createActionPopupMenu(place, group)
        menu.setTargetComponent(component)
        menu.component.show(component, x, y)
    }

    private fun addSeparator(target: JComponent) {
        when (target) {
            is JMenu -> target.addSeparator()
            is javax.swing.JPopupMenu -> target.addSeparator()
        }
    }
}
