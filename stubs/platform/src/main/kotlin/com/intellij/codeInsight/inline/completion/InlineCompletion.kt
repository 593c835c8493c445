// Stand-in for the IntelliJ Platform's InlineCompletion: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Every editor made by EditorFactory gets an InlineCompletionHandler ([install]); [getHandlerOrNull] finds it. */
object InlineCompletion {
    private val HANDLER = Key.create<InlineCompletionHandler>("host.inline.completion.handler")
    private val DISPOSABLE = Key.create<Disposable>("host.inline.completion.disposable")
    private val LOG = Logger.getInstance(InlineCompletion::class.java)

    @JvmStatic
    fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = editor.getUserData(HANDLER)

    /** Installs a handler on [editor] and tells the InlineCompletionInstallListener topic (called by EditorFactory). */
    @JvmStatic
    fun install(editor: Editor) {
        if (editor.getUserData(HANDLER) != null) return
        val disposable = Disposer.newDisposable("inline completion of $editor")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("inline completion"))
        val handler = InlineCompletionHandler(editor, scope, disposable)
        editor.putUserData(HANDLER, handler)
        editor.putUserData(DISPOSABLE, disposable)
        try {
            ApplicationManager.getApplicationOrNull()?.messageBus?.syncPublisher(InlineCompletionInstallListener.TOPIC)?.handlerInstalled(editor, handler)
        } catch (e: Throwable) {
            LOG.warn("InlineCompletionInstallListener failed", e)
        }
    }

    /** Removes the handler of [editor] (called by EditorFactory when the editor is released). */
    @JvmStatic
    fun remove(editor: Editor) {
        val handler = editor.getUserData(HANDLER) ?: return
        try {
            ApplicationManager.getApplicationOrNull()?.messageBus?.syncPublisher(InlineCompletionInstallListener.TOPIC)?.handlerUninstalled(editor, handler)
        } catch (e: Throwable) {
            LOG.warn("InlineCompletionInstallListener failed", e)
        }
        editor.getUserData(DISPOSABLE)?.let { Disposer.dispose(it) }
        editor.putUserData(HANDLER, null)
        editor.putUserData(DISPOSABLE, null)
    }
}
