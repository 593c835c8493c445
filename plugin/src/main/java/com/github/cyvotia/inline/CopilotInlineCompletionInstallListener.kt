/*
 * Hooks Copilot's behaviour into each editor's inline completion handler as the platform installs
 * and removes it. On install, four event listeners are registered on the handler and the
 * application-level save-vetoer installer starts tracking the editor. On uninstall, only that
 * save-vetoer tracking is undone.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.inline.listeners.CopilotInlineCompletionCyclingListener
import com.github.cyvotia.inline.listeners.CopilotInlineCompletionEventListener
import com.github.cyvotia.inline.listeners.CopilotInlineCompletionScreenReaderListener
import com.github.cyvotia.inline.listeners.CopilotInlineCompletionTelemetryListener
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInstallListener
import com.intellij.openapi.editor.Editor
import com.intellij.util.application

internal class CopilotInlineCompletionInstallListener : InlineCompletionInstallListener {
    override fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {
        handler.addEventListener(CopilotInlineCompletionCyclingListener(editor))
        handler.addEventListener(CopilotInlineCompletionTelemetryListener(editor))
        handler.addEventListener(CopilotInlineCompletionEventListener.getInstance(editor))
        handler.addEventListener(CopilotInlineCompletionScreenReaderListener(editor))
        // Pairs with the uninstall call below, which disposes the subscriptions this creates for
        // the editor.
        application.getService(CopilotInlineCompletionSaveVetoerInstaller::class.java).install(editor)
    }

    override fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {
        application.getService(CopilotInlineCompletionSaveVetoerInstaller::class.java).uninstall(editor)
    }
}
