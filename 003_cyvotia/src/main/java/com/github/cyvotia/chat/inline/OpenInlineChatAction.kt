/*
 * An editor action that opens inline chat for the current editor. It shows only in editor popup
 * menus, and it is disabled when the content-exclusion service reports the current file as
 * excluded.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.getUri
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager

class OpenInlineChatAction : AnAction(
    CopilotBundle.get("copilot.chat.inline.feature.title"),
    CopilotBundle.get("copilot.chat.inline.open.action.description"),
    AllIcons.General.Add
) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Asks the platform to call update on a background thread, so the exclusion check there
        // does not run on the UI thread.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // Uses the editor from the event first, then falls back to the project's selected text
        // editor; with neither, nothing happens.
        val editor = event.dataContext.getData(CommonDataKeys.EDITOR)
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return
        InlineChatService.openInlineChat(editor)
    }

    override fun update(event: AnActionEvent) {
        // This is a substring match, so any place whose name contains "EditorPopup" shows the
        // action.
        event.presentation.isVisible = event.place.contains("EditorPopup")
        val file = event.getData(LangDataKeys.VIRTUAL_FILE)
        val uri = file?.getUri() ?: ""
        // A new exclusion service is created on each update call.
        event.presentation.isEnabled = !ContentExclusionStatusService().isExcluded(uri)
        super.update(event)
    }

}
