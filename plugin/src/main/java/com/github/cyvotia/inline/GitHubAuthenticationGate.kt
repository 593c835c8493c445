/*
 * Allows completion only while the user is signed in.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.github.GitHubService
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor

internal object GitHubAuthenticationGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    override fun isEnabled(editor: Editor): Boolean {
        val signedIn = GitHubService.getInstance().isSignedIn
        if (!signedIn) {
            thisLogger().debug("Completions unavailable because user isn't authorized for GitHub Copilot")

            // When signed out, this shows a login notification for the editor's project; an editor
            // without a project skips the notification. The gate returns false either way, and
            // every failed check makes the call again.
            editor.project?.also {
                GitHubService.getInstance().showLoginNotification(it, false)
            }
        }

        return signedIn
    }

    override fun isEnabled(request: InlineCompletionRequest): Boolean =
        isEnabled(request.editor)
}
