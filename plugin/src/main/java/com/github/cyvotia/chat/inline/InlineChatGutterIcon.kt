/*
 * Shows at most one gutter icon per editor, on the line where the current selection starts;
 * clicking the icon opens inline chat for that editor. register attaches an editor-creation hook
 * once, and each editor, open or new, gets a selection listener that adds, moves or removes its icon. The
 * gutterIcons map is shared by those listeners, the editor-release handler and the global-disable
 * callback. Every removal goes through removeGutterIcon, so the highlighter and its map entry are
 * always dropped together. An icon appears only when the setting is on and the status service
 * enables the file.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.platform.utils.addSelectionListener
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
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gutter icon manager for inline chat that adds icons to the editor gutter
 * when text is selected.
 */
object InlineChatGutterIcon {

    /**
     * Guards register so that the factory listener and the disable callback are attached once,
     * even under concurrent calls: compareAndSet lets only the first caller through.
     */
    private val isRegistered = AtomicBoolean(false)

    /**
     * Keyed by editor, so each editor holds at most one icon; the stored line lets the selection
     * listener skip a redraw when the selection start stays on the same line.
     */
    @VisibleForTesting
    internal val gutterIcons = ConcurrentMap<Editor, GutterIconInfo>()
    private val inlineStatusService = CachingInlineChatStatusService()

    /**
     * Register for all editor creation events.
     */
    fun register() {
        if (isRegistered.compareAndSet(false, true)) {
            addEditorFactoryListener()
            inlineStatusService.onGloballyDisabled {
                // Iterates over a snapshot because removeGutterIcon deletes entries from
                // gutterIcons while the loop runs.
                gutterIcons.toMap().forEach { (editor, gutterIconInfo) ->
                    removeGutterIcon(editor, gutterIconInfo.highlighter)
                }
            }
        }
    }

    /**
     * Add listener for all editor creation events.
     */
    private fun addEditorFactoryListener() {
        // The plugin service is passed as the listener's Disposable, so the listener is detached
        // when that service is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorCreated(event: EditorFactoryEvent) {
                onEditorCreated(event.editor)
            }

            override fun editorReleased(event: EditorFactoryEvent) {
                // A released editor drops its highlighter and map entry, so the map keeps no
                // closed editors.
                gutterIcons[event.editor]?.let { gutterIconInfo ->
                    removeGutterIcon(event.editor, gutterIconInfo.highlighter)
                }
            }
        }, CopilotPluginService.getInstance())
        // Editors already open when this runs (after the first handshake) get their listener too.
        EditorFactory.getInstance().allEditors.forEach(::onEditorCreated)
    }

    /**
     * Handle editor creation by setting up selection listeners.
     */
    @VisibleForTesting
    internal fun onEditorCreated(editor: Editor) {
        editor.addSelectionListener( object : SelectionListener {
            override fun selectionChanged(e: SelectionEvent) {
                // Clearing is checked before the setting is read, so an existing icon is still
                // removed after the setting has been switched off.
                if (!editor.hasSelection) {
                    // Remove gutter icon if selection is cleared
                    gutterIcons[editor]?.let { removeGutterIcon(editor, it.highlighter) }
                    return
                }

                val config = CopilotApplicationSettings.settings()
                // The setting is read on every selection change, so toggling it takes effect at
                // the next selection without registering again.
                if (!config.inlineChatGutterIcon) return

                // Get the line where the selection starts
                val selectionStartLine = editor.document.getLineNumber(e.newRange.startOffset)

                // Only add gutter icon if the line lies within the document
                if (selectionStartLine >= 0 && selectionStartLine < editor.document.lineCount) {
                    // Only add icon if we don't already have an icon on this line
                    if (gutterIcons[editor]?.line != selectionStartLine) {
                        addGutterIcon(editor, selectionStartLine)
                    }
                }
            }
        })
    }

    /**
     * Add gutter icon for the specified line in the editor.
     * Removes any existing gutter icon for this editor first.
     */
    @VisibleForTesting
    internal fun addGutterIcon(editor: Editor, line: Int) {
        // Remove any existing gutter icon for this editor
        gutterIcons[editor]?.let {
            // The old icon is removed even if the checks below then refuse a new one, so a
            // disabled file, or an editor with no file or URI, ends up with no icon.
            removeGutterIcon(editor, it.highlighter)
        }

        // Check if inline chat is enabled for this file
        editor.file?.uri?.let { uri ->
            if (!inlineStatusService.isEnabledForFile(uri)) return
        } ?: return

        // Create a range highlighter to hold the gutter icon
        val markupModel = editor.markupModel
        // The null text attributes add no highlighting to the text, so the highlighter serves only
        // to carry the gutter renderer on that line.
        val highlighter = markupModel.addLineHighlighter(null, line, 0)

        // Create the icon renderer
        highlighter.gutterIconRenderer = InlineChatGutterIconRenderer(line) {
            // The click action captures this editor, so it opens inline chat in the editor that
            // owns the icon.
            InlineChatService.openInlineChat(editor, InlineChatEntryPoint.GutterIcon)
        }

        // Track this gutter icon
        gutterIcons[editor] = GutterIconInfo(line, highlighter)
    }

    /**
     * Remove the gutter icon from the editor.
     */
    @VisibleForTesting
    internal fun removeGutterIcon(editor: Editor, highlighter: RangeHighlighter) {
        // Removing the highlighter and the map entry together keeps the markup model and
        // gutterIcons in step for every caller.
        editor.markupModel.removeHighlighter(highlighter)
        gutterIcons.remove(editor)
    }
}
