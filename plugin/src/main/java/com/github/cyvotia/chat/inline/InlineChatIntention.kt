/*
 * Offers inline chat as an editor intention under the Copilot family, shown with the chat icon. It
 * is available only when the editor has a virtual file whose content exclusion status is known and
 * not blocked, and choosing it opens inline chat from the Intention entry point.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatus
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.contentExclusion.getStatus
import com.github.cyvotia.util.fold
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile

import javax.swing.Icon

class InlineChatIntention : IntentionAction, Iconable {
    override fun getIcon(flags: Int): Icon = CopilotIcons.CopilotChatIcon

    override fun getText(): String = CopilotBundleEx.InlineChat.intentionText

    override fun getFamilyName(): String = "Copilot"

    override fun startInWriteAction(): Boolean = false

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // With no file behind the editor there is nothing to check exclusion against, so the
        // intention stays hidden.
        if (editor?.virtualFile == null) return false
        // The first fold branch yields false, so only a status that reports the file as not
        // blocked makes the intention available.
        return ContentExclusionStatusService.getInstance()
            .getStatus(editor.virtualFile)
            .fold(
                { false },
                { it.isNotBlocked() }
            )
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // A null editor makes invoke do nothing.
        editor ?: return
        InlineChatService.openInlineChat(editor, InlineChatEntryPoint.Intention)
    }

    private fun ContentExclusionStatus.isNotBlocked(): Boolean = !isBlocked
}
