/*
 * Editor action that opens inline chat. update() makes it visible only in editor popup menus and
 * floating toolbars, enables it according to the content exclusion check for the current file, and
 * records a shown event when visible. actionPerformed() records the click, finds an editor,
 * classifies where the action was triggered and passes both to InlineChatService.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.window.actions.ContextMenuTelemetry
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.contentExclusion.isFileEnabled
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager

class OpenInlineChatAction : AnAction(
    CopilotBundle.get("action.copilot.chat.inline.open.title"),
    CopilotBundle.get("action.copilot.chat.inline.open.description"),
    CopilotIcons.InlineChat
) {
    /**
     * With BGT, update() runs on a background thread, which keeps the content exclusion lookup off
     * the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        ContextMenuTelemetry.trackActionClicked(event, "OpenInlineChat")
        val project = event.project ?: return
        // Falls back to the project's selected text editor when the event has none; with no
        // project or no editor, nothing opens.
        val editor: Editor = event.dataContext.getData(LangDataKeys.EDITOR)
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return

        // Order matters: a place containing both "Floating" and "EditorPopup" counts as
        // FloatingToolbar, and any other place maps to KeyboardShortcut.
        val entryPoint = when {
            event.place.contains("Floating") -> InlineChatEntryPoint.FloatingToolbar
            event.place.contains("EditorPopup") -> InlineChatEntryPoint.ContextMenu
            else -> InlineChatEntryPoint.KeyboardShortcut
        }
        InlineChatService.openInlineChat(editor, entryPoint)
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isVisible = event.place.contains("EditorPopup") || event.place.contains("Floating")
        event.presentation.isEnabled = ContentExclusionStatusService.getInstance().isFileEnabled(event.getData(LangDataKeys.VIRTUAL_FILE))
        super.update(event)
        // Shown telemetry fires only for popup or floating places, because visibility was set from
        // the place above.
        if (event.presentation.isVisible) {
            ContextMenuTelemetry.trackActionShown(event, "OpenInlineChat")
        }
    }
}
