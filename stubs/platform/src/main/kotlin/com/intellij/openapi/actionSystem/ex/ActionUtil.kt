// Stand-in for the IntelliJ Platform's ActionUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

/** Update-then-perform of an action with the AnActionListener notifications. */
object ActionUtil {
    private val LOG = Logger.getInstance(ActionUtil::class.java)

    /** Runs update() on a copy of the template presentation; true when the action is enabled and visible. */
    @JvmStatic
    fun lastUpdateAndCheckDumb(action: AnAction, e: AnActionEvent, visibilityMatters: Boolean): Boolean {
        e.presentation.copyFrom(action.templatePresentation)
        try {
            action.beforeActionPerformedUpdate(e)
        } catch (t: Throwable) {
            if (t is com.intellij.openapi.progress.ProcessCanceledException) return false
            LOG.error("update of $action failed", t)
            return false
        }
        return e.presentation.isEnabled && (!visibilityMatters || e.presentation.isVisible)
    }

    @JvmStatic
    fun performActionDumbAwareWithCallbacks(action: AnAction, e: AnActionEvent): AnActionResult {
        val bus = ApplicationManager.getApplication().messageBus.syncPublisher(AnActionListener.TOPIC)
        bus.beforeActionPerformed(action, e)
        val result = try {
            action.actionPerformed(e)
            AnActionResult.PERFORMED
        } catch (t: Throwable) {
            if (t is com.intellij.openapi.progress.ProcessCanceledException) AnActionResult.IGNORED
            else { LOG.error("Action $action failed", t); AnActionResult.failed(t) }
        }
        bus.afterActionPerformed(action, e, result)
        return result
    }

    @JvmStatic
    fun performActionDumbAwareWithCallbacks(action: AnAction, e: AnActionEvent, dataContext: DataContext) {
        performActionDumbAwareWithCallbacks(action, e)
    }

    /**
     * Updates [action] in [dataContext] and performs it when enabled; returns the result (IGNORED when disabled).
     * A keyboard shortcut runs an enabled action even when its update hides it (from menus), as the platform does.
     */
    @JvmStatic
    @JvmOverloads
    fun invokeAction(action: AnAction, dataContext: DataContext, place: String = ActionPlaces.UNKNOWN, inputEvent: java.awt.event.InputEvent? = null): AnActionResult {
        val e = AnActionEvent(inputEvent, dataContext, place, action.templatePresentation.clone(), ActionManager.getInstance(), inputEvent?.modifiersEx ?: 0)
        if (!lastUpdateAndCheckDumb(action, e, place != ActionPlaces.KEYBOARD_SHORTCUT)) return AnActionResult.IGNORED
        return performActionDumbAwareWithCallbacks(action, e)
    }

    @JvmStatic
    fun invokeAction(action: AnAction, component: java.awt.Component, place: String, inputEvent: java.awt.event.InputEvent?, onDone: Runnable?) {
        invokeAction(action, com.intellij.ide.DataManager.getInstance().getDataContext(component), place, inputEvent)
        onDone?.run()
    }

    @JvmStatic
    fun getActionGroup(vararg ids: String): com.intellij.openapi.actionSystem.ActionGroup? {
        val list = ids.mapNotNull { ActionManager.getInstance().getAction(it) }
        return when (list.size) {
            0 -> null
            1 -> list[0] as? com.intellij.openapi.actionSystem.ActionGroup
            else -> com.intellij.openapi.actionSystem.DefaultActionGroup(list)
        }
    }

    @JvmStatic
    fun getShortcutSet(id: String) = com.intellij.openapi.keymap.KeymapManager.getInstance().activeKeymap.getShortcuts(id).let {
        com.intellij.openapi.actionSystem.CustomShortcutSet(*it)
    }
}
