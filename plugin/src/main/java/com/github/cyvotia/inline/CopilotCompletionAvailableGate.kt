/*
 * Decides per editor whether inline completion may run and caches the answer in the editor's user
 * data. Outside unit tests, the first check schedules a background computation and returns false.
 * An editor-creation listener starts the same computation early. In tests the answer is computed
 * synchronously. A shared concurrent set stops an editor from being computed twice at once.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.completions.CopilotCompletionService
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.injected.editor.EditorWindow
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.ImaginaryEditor
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.TestOnly

public object CopilotCompletionAvailableGate : CopilotInlineCompletionGate.RequestTypeAgnostic {

    private val KEY_EDITOR_SUPPORTED = Key.create<Boolean>("copilot.editorSupported")
    /**
     * Holds editors whose computation is in flight. add returns false for an editor already
     * present.
     */
    private val computingEditors: MutableSet<Editor> = ConcurrentHashMap.newKeySet()

    private fun isEnabledWithNoCache(editor: Editor): Boolean {
        // Runs under a read action because it inspects editor and project state, often from a
        // pooled thread. Any failing condition, such as a viewer or one-line editor, yields false.
        return application.runReadAction(Computable {
            !editor.isDisposed &&
                editor !is EditorWindow &&
                editor !is ImaginaryEditor &&
                (editor !is EditorEx || !editor.isEmbeddedIntoDialogWrapper) &&
                !editor.isViewer &&
                !editor.isOneLineMode &&
                CopilotPlugin.isSupportedIDE(editor.project) &&
                CopilotCompletionService.getInstance().isAvailable(editor)
        })
    }

    override fun isEnabled(editor: Editor): Boolean {
        val cachedResult = editor.getUserData(KEY_EDITOR_SUPPORTED)

        // Once a value is cached, it is returned without recomputing.
        if (cachedResult != null) {
            return cachedResult
        }

        if (application.isUnitTestMode) {
            return computeEditorSupportSync(editor)
        } else {
            computeEditorSupportAsync(editor)
            // Reports false until the background result is stored. For example, the first request
            // in a new editor is refused, and a later one sees the cached true.
            return false
        }
    }

    override fun isEnabled(request: InlineCompletionRequest): Boolean = isEnabled(request.editor)

    @TestOnly
    private fun computeEditorSupportSync(editor: Editor): Boolean {
        if (editor.isDisposed) {
            return false
        }
        return isEnabledWithNoCache(editor).also { result ->
            editor.putUserData(KEY_EDITOR_SUPPORTED, result)
        }
    }

    private fun computeEditorSupportAsync(editor: Editor) {
        if (computingEditors.add(editor)) {
            application.executeOnPooledThread {
                try {
                    editor.putUserData(KEY_EDITOR_SUPPORTED, isEnabledWithNoCache(editor))
                } finally {
                    // Removed even when the computation throws, which leaves the editor uncached
                    // so the next check can try again.
                    computingEditors.remove(editor)
                }
            }
        }
    }

    class EditorFactoryListenerImpl : EditorFactoryListener {
        override fun editorCreated(event: EditorFactoryEvent) {
            val editor = event.editor
            computeEditorSupportAsync(editor)
        }
    }
}
