// Stand-in for the IntelliJ Platform's InlineCompletionInstallListener: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

/** Application topic: an editor got (or lost) its inline completion handler. */
interface InlineCompletionInstallListener {
    fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {}
    fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {}

    companion object {
        @JvmField
        val TOPIC: Topic<InlineCompletionInstallListener> = Topic(InlineCompletionInstallListener::class.java, Topic.BroadcastDirection.NONE)
    }
}
