package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.action.ShortCutUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager

class OpenInlineChatAction : AnAction(
    "Copilot: Inline Chat",
    "Open an inline chat window for simple conversations",
    AllIcons.General.Add
) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // The editor comes from the event's data context, falling back to the project's selected
        // text editor; without a project or an editor the action does nothing.
        val editor = event.dataContext.getData("editor") as Editor?
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return

        val serviceClass = InlineChatService::class.java
        val service = ApplicationManager.getApplication().getService(serviceClass)
            ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader: " + serviceClass.classLoader)
        service.openInlineChat(editor)
    }

    companion object {
        fun register() {
            val action = OpenInlineChatAction()
            val actionManager = ActionManager.getInstance()
            // Binds this new instance to the id, replacing any earlier one.
            actionManager.replaceAction("OpenInlineChatAction", action)
            ShortCutUtil.addActionShortcut("OpenInlineChatAction", "ctrl shift I", true)
        }

        fun getRegisteredAction() : AnAction {
            val action = ActionManager.getInstance().getAction("OpenInlineChatAction")
            if(action == null) {
                register()
                return ActionManager.getInstance().getAction("OpenInlineChatAction")
            }
            return action
        }
    }
}
