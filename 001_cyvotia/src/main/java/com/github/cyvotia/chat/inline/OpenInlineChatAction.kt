/*
 * Adds an editor action that opens inline chat for the current editor. Its update step shows the
 * action only in popup or floating toolbar places and disables it when the current file is under
 * content exclusion. Running it resolves an editor and hands it to InlineChatService.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager

class OpenInlineChatAction : AnAction(
    CopilotBundle.get("action.copilot.chat.inline.open.title"),
    CopilotBundle.get("action.copilot.chat.inline.open.description"),
    CopilotIcons.InlineChat
) {
    /**
     * Runs update on a background thread, so update must only read the event's data and
     * presentation and the exclusion service, not UI-thread-only state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // Prefers the editor from the action's data context and falls back to the project's
        // selected text editor; with neither, the action does nothing.
        val editor = event.dataContext.getData(CommonDataKeys.EDITOR) ?: FileEditorManager.getInstance(project).selectedTextEditor ?: return
        InlineChatService.openInlineChat(editor)
    }

    /**
     * Updates the visibility and enablement state of the action based on the current context.
     *
     * The action is only visible when triggered from an editor popup or floating context.
     * It is disabled when the current file is excluded by content exclusion rules.
     *
     * @param event the action event containing contextual information
     */
    override fun update(event: AnActionEvent) {
        // The place is matched by substring, so any place name containing either fragment counts,
        // not only an exact match.
        event.presentation.isVisible = event.place.contains("EditorPopup") || event.place.contains("Floating")
        val currentFile = event.getData(LangDataKeys.VIRTUAL_FILE)
        val uri = currentFile?.getUri() ?: ""
        // Visibility and enablement are set separately, so the action can be visible but greyed
        // out for an excluded file.
        event.presentation.isEnabled = !ContentExclusionStatusService().isExcluded(uri)
        super.update(event)
    }
}
