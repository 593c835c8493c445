/*
 * Offers Copilot code review as an editor intention that reuses CodeSnippetsReviewAction.
 * isAvailable checks the inline chat status for the file, the code review feature flag and whether
 * the document has any text. invoke wraps the project and editor in a data context and runs the
 * action directly, and register adds an instance to the IntentionManager.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.platform.utils.newActionEvent
import com.github.cyvotia.platform.utils.uri
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

class CodeReviewIntention(
    val inlineStatusService: CachingInlineChatStatusService = CachingInlineChatStatusService()
) : IntentionAction, Iconable {
    override fun getIcon(flags: Int): Icon {
        return CopilotIcons.CodeReview
    }

    override fun getText(): String {
        return CopilotBundle.get("action.copilot.codeSnippetsReview.text")
    }

    override fun getFamilyName() = "Copilot"

    /**
     * No write action is taken because invoke only hands off to the review action and edits
     * nothing itself.
     */
    override fun startInWriteAction() = false

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        val uri = editor?.virtualFile?.uri
        val isEnabled = editor != null && uri != null && inlineStatusService.isEnabledForFile(uri)

        // The repeated editor null check provides the smart cast needed for editor.document, and
        // an empty document never offers the intention.
        return isEnabled && editor != null && Utils.isCodeReviewFeatureEnabled() && editor.document.textLength > 0
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        editor?.let {
            val action = CodeSnippetsReviewAction()
            val dataContext: DataContext = SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, project)
                .add(CommonDataKeys.EDITOR, editor)
                .build()

            // The event carries only the project and editor, so these are the only data keys the
            // snippet action can read from it.
            val event: AnActionEvent = project.newActionEvent("CodeReviewIntention", context = dataContext)
            action.actionPerformed(event)
        }
    }

    companion object {
        /**
         * Registers this IntentionAction for the code review.
         */
        fun register() {
            IntentionManager.getInstance().addAction(CodeReviewIntention())
        }
    }
}
