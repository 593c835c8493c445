// Stand-in for the IntelliJ Platform's ActionManager: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import java.awt.event.InputEvent
import javax.swing.JComponent

abstract class ActionManager {
    abstract fun getAction(actionId: String): AnAction?
    abstract fun getId(action: AnAction): String?
    abstract fun registerAction(actionId: String, action: AnAction)
    abstract fun registerAction(actionId: String, action: AnAction, pluginId: com.intellij.openapi.extensions.PluginId?)
    abstract fun unregisterAction(actionId: String)
    abstract fun replaceAction(actionId: String, newAction: AnAction)
    abstract fun getActionIdList(idPrefix: String): List<String>
    abstract fun getActionIds(idPrefix: String): Array<String>
    abstract fun isGroup(actionId: String): Boolean
    abstract fun getActionOrStub(id: String): AnAction?
    abstract fun getKeyboardShortcut(actionId: String): KeyboardShortcut?
    abstract fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar
    abstract fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu
    abstract fun tryToExecute(action: AnAction, inputEvent: InputEvent?, contextComponent: java.awt.Component?, place: String?, now: Boolean): java.util.concurrent.CompletableFuture<Void?>
    abstract fun addAnActionListener(listener: com.intellij.openapi.actionSystem.ex.AnActionListener)
    abstract fun removeAnActionListener(listener: com.intellij.openapi.actionSystem.ex.AnActionListener)
    open fun getComponent(): JComponent? = null

    companion object {
        @JvmStatic
        fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)

        @JvmStatic
        fun getInstanceOrNull(): ActionManager? = ApplicationManager.getApplicationOrNull()?.getServiceIfCreated(ActionManager::class.java)
    }
}
