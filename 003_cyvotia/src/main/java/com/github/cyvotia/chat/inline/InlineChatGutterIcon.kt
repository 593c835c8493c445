/*
 * Keeps at most one inline-chat gutter icon per editor, on the line where the current selection
 * starts, and clicking it opens inline chat for that editor. register installs an editor-factory
 * listener once; each new editor then gets a selection listener that adds, moves or removes the
 * icon. The gutterIcons map holds each editor's icon line and highlighter and is shared by the add
 * and remove paths. An icon is added only when the application setting is on and the status
 * service reports the file's uri as enabled, and all icons are removed when the service reports a
 * global disable.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.platform.utils.addSelectionListener
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.hasSelection
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import io.ktor.util.collections.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

object InlineChatGutterIcon {
    /**
     * compareAndSet lets only the first register call install listeners, so repeated calls never
     * stack duplicate handlers.
     */
    private val isRegistered = AtomicBoolean(false)
    private val gutterIcons = ConcurrentMap<Editor, GutterIconInfo>()
    private val inlineStatusService = CachingInlineChatStatusService()

    fun register() {
        if (isRegistered.compareAndSet(false, true)) {
            addEditorFactoryListener()

            inlineStatusService.onGloballyDisabled {
                // Iterates a snapshot because removeGutterIcon removes entries from gutterIcons
                // during the loop.
                val currentIcons = gutterIcons.toMap()
                currentIcons.forEach { (editor, iconInfo) ->
                    removeGutterIcon(editor, iconInfo.highlighter)
                }
            }
        }
    }

    private fun addEditorFactoryListener() {
        // The application is passed as the parent disposable, so the listener stays for the
        // application's lifetime.
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorCreated(event: EditorFactoryEvent) = onEditorCreated(event.editor)

            override fun editorReleased(event: EditorFactoryEvent) {
                // Forgets the released editor so the map does not keep it as a key.
                gutterIcons.remove(event.editor)
            }
        }, application())
    }

    private fun onEditorCreated(editor: Editor) {
        editor.addSelectionListener(object : SelectionListener {
            override fun selectionChanged(e: SelectionEvent) {
                when {
                    // Clearing the selection removes the icon even when the setting is off, so a
                    // stale icon never outlives its selection.
                    editor.hasSelection.not() -> {
                        gutterIcons[editor]?.also {
                            removeGutterIcon(editor, it.highlighter)
                        }
                    }

                    // With the setting off, no icon is added, but an existing one stays until the
                    // selection is cleared.
                    CopilotApplicationSettings.settings().inlineChatGutterIcon.not() -> {}
                    else -> {
                        val newLine = editor.document.getLineNumber(e.newRange.startOffset)

                        if (newLine < 0 || newLine >= editor.document.lineCount) return

                        val existingIcon = gutterIcons[editor]

                        // Growing a selection within the same start line keeps the existing icon
                        // instead of recreating it.
                        if (existingIcon == null || existingIcon.line != newLine) {
                            addGutterIcon(editor, newLine)
                        }
                    }
                }
            }
        })
    }

    private fun addGutterIcon(editor: Editor, line: Int) {
        // The old icon is removed first, so if the file is null or disabled the editor ends up
        // with no icon at all.
        gutterIcons[editor]?.also { removeGutterIcon(editor, it.highlighter) }
        val file = editor.file

        if (file != null) {
            val isEnabled = inlineStatusService.isEnabledForFile(file.uri ?: return)

            if (isEnabled) {
                // The highlighter has no text attributes; it only carries the gutter renderer for
                // this line.
                val highlighter = editor.markupModel.addLineHighlighter(null, line, 0)

                highlighter.gutterIconRenderer = InlineChatGutterIconRenderer(line) {
                    InlineChatService.openInlineChat(editor)
                }

                gutterIcons[editor] = GutterIconInfo(line, highlighter)
            }
        }
    }

    /**
     * Removes the highlighter from the editor's markup and drops the map entry together, keeping
     * both in step.
     */
    private fun removeGutterIcon(editor: Editor, highlighter: RangeHighlighter) {
        editor.markupModel.removeHighlighter(highlighter)
        gutterIcons.remove(editor)
    }
}
