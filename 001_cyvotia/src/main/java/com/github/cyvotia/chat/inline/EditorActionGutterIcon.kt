/*
 * Shows one gutter icon per editor on the line where the current selection starts, and clicking it
 * opens a popup offering inline chat and, when allowed, code review. register attaches a listener
 * that hooks every new editor's selection changes: a non-empty selection calls addGutterIcon and
 * an empty one calls removeGutterIcon. gutterIcons holds the single live highlighter per editor
 * and is shared by the selection callbacks and the global-disable callback, which clears every
 * icon.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.codeReview.CodeSnippetsReviewAction
import com.github.cyvotia.codeReview.Utils
import com.github.cyvotia.platform.utils.addSelectionListener
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.newActionEvent
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import io.ktor.util.collections.ConcurrentMap
import java.awt.Point
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon

object EditorActionGutterIcon {

    /**
     * Makes register idempotent, so repeated or concurrent calls attach the listeners only once.
     */
    private val isRegistered = AtomicBoolean(false)
    /**
     * Keyed by editor with at most one entry each, because addGutterIcon removes any existing icon
     * before adding a new one.
     */
    internal val gutterIcons = ConcurrentMap<Editor, GutterIconInfo>()
    private val inlineStatusService = CachingInlineChatStatusService()
    private val contentExclusionStatusService = ContentExclusionStatusService()
    /**
     * Pixels added to the click's screen x so the popup opens just right of the pointer.
     */
    private const val POPUP_OFFSET_X = 20

    fun register() {
        if (isRegistered.compareAndSet(false, true)) {
            addEditorFactoryListener()
            inlineStatusService.onGloballyDisabled {
                // toMap iterates a snapshot, because removeGutterIcon deletes entries from the
                // live map during the loop.
                gutterIcons.toMap().forEach { (editor, info) ->
                    removeGutterIcon(editor, info.highlighter)
                }
            }
        }
    }

    private fun addEditorFactoryListener() {
        val factory = EditorFactory.getInstance()
        val listener = object : EditorFactoryListener {
            override fun editorCreated(event: EditorFactoryEvent) {
                onEditorCreated(event.editor)
            }

            override fun editorReleased(event: EditorFactoryEvent) {
                gutterIcons.remove(event.editor)
            }
        }
        // The plugin service is the parent disposable, so the listener is removed when that
        // service is disposed.
        factory.addEditorFactoryListener(listener, CopilotPluginService.getInstance())
    }

    internal fun onEditorCreated(editor: Editor) {
        editor.addSelectionListener(object : SelectionListener {
            override fun selectionChanged(e: SelectionEvent) {
                // Show the icon next to the selection start, hide it when the selection is cleared
                val range = e.newRange
                if (range.isEmpty) {
                    gutterIcons[editor]?.let {
                        removeGutterIcon(editor, it.highlighter)
                    }
                } else {
                    addGutterIcon(editor, editor.document.getLineNumber(range.startOffset))
                }
            }
        })
    }


    internal fun addGutterIcon(editor: Editor, line: Int) {
        // Clears the previous icon first, so a new selection moves the icon rather than adding a
        // second one.
        gutterIcons[editor]?.let {
            removeGutterIcon(editor, it.highlighter)
        }

        // With no file, no URI, or inline chat disabled for the file, nothing is added, and the
        // old icon has already been cleared.
        editor.file?.uri?.let {
            if (inlineStatusService.isEnabledForFile(it)) {
                // Text attributes are null, so the highlighter carries only the gutter renderer
                // and leaves the text unstyled.
                val highlighter = editor.markupModel.addLineHighlighter(null, line, 0)
                highlighter.gutterIconRenderer = InlineChatGutterIconRenderer(line) { event ->
                    showActionPopup(editor, event)
                }
                gutterIcons[editor] = GutterIconInfo(line, highlighter)
            }
        }
    }

    private fun showActionPopup(editor: Editor, event: AnActionEvent) {
        val fileUri = editor.virtualFile?.uri
        // Code review needs the feature flag, a project and a non-empty document; a null URI is
        // treated as not excluded.
        val isCodeReviewEnabled = Utils.isCodeReviewFeatureEnabled() &&
                editor.project != null &&
                editor.document.textLength > 0 &&
                (fileUri == null || !contentExclusionStatusService.isExcluded(fileUri))

        val actions = buildList {
            add(PopupAction("Inline Chat", CopilotIcons.CopilotChatIcon) {
                InlineChatService.openInlineChat(editor)
            })

            if (isCodeReviewEnabled) {
                add(PopupAction("Code Review", CopilotIcons.CodeReview) {
                    // The project is read again at click time, and the action does nothing if it
                    // is gone.
                    val project = editor.project ?: return@PopupAction
                    CodeSnippetsReviewAction().actionPerformed(
                        project.newActionEvent(
                            "InlineChatGutterIcon",
                            dataContext = SimpleDataContext.builder()
                                .add(CommonDataKeys.PROJECT, project)
                                .add(CommonDataKeys.EDITOR, editor)
                                .build()
                        )
                    )
                })
            }
        }

        val popupStep = object : BaseListPopupStep<PopupAction>(null, actions) {
            override fun getTextFor(value: PopupAction): String = value.text
            override fun getIconFor(value: PopupAction): Icon = value.icon

            // The action runs only on a final choice of an enabled entry; returning FINAL_CHOICE
            // always closes the popup.
            override fun onChosen(selectedValue: PopupAction, finalChoice: Boolean): PopupStep<*>? {
                if (finalChoice && selectedValue.enabled) selectedValue.action()
                return PopupStep.FINAL_CHOICE
            }

            // Entries whose enabled flag is false are shown but cannot be selected.
            override fun isSelectable(value: PopupAction): Boolean = value.enabled
        }

        val popup = JBPopupFactory.getInstance().createListPopup(popupStep)
        // A click gives a mouse event and a screen position; other triggers fall back to the
        // editor's best popup position.
        val mouseEvent = event.inputEvent as? MouseEvent
        if (mouseEvent != null) {
            val loc = mouseEvent.locationOnScreen
            val adjusted = Point(loc.x + POPUP_OFFSET_X, loc.y)
            popup.showInScreenCoordinates(editor.component, adjusted)
        } else {
            popup.showInBestPositionFor(editor)
        }
    }

    /**
     * Drops the map entry for the editor as well, so the next addGutterIcon finds nothing to
     * remove.
     */
    internal fun removeGutterIcon(editor: Editor, highlighter: RangeHighlighter) {
        editor.markupModel.removeHighlighter(highlighter)
        gutterIcons.remove(editor)
    }

}
