/*
 * Tracks at most one inline chat per file, keyed by the editor's virtual file URL, so two editors
 * on the same file share one slot and opening in one closes the other's. Opening adds the
 * component to the editor's content component, anchors it with a block inlay and focuses its
 * input. Closing undoes those steps and drops the map entry, and dispose closes every open chat.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.wm.IdeFocusManager

class InlineChatService : Disposable {

    private val inlineChats: MutableMap<String, InlineChatComponent> = mutableMapOf()

    override fun dispose() {
        // The values are copied first because closeInlineChat removes entries from the map while
        // this loop runs.
        inlineChats.values.toList().forEach { closeInlineChat(it) }
        inlineChats.clear()
    }

    fun getInlineChat(editor: Editor): InlineChatComponent? {
        return inlineChats[editor.virtualFile.url]
    }

    fun closeInlineChat(editor: Editor) {
        // A chat must be open for this file, or the !! throws.
        val inlineChat = inlineChats[editor.virtualFile.url]!!
        inlineChat.inlay?.dispose()
        inlineChat.inlay = null
        inlineChat.editor.contentComponent.remove(inlineChat)
        inlineChat.editor.contentComponent.revalidate()
        inlineChat.editor.contentComponent.repaint()
        inlineChats.remove(editor.virtualFile.url)
    }

    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    fun openInlineChat(editor: Editor): InlineChatComponent {
        if (inlineChats.containsKey(editor.virtualFile.url)) {
            closeInlineChat(editor)
        }

        // add inlay hint
        val inlineChatComponent = InlineChatComponent(this, editor)
        editor.contentComponent.add(inlineChatComponent)
        inlineChatComponent.inlineContainer = editor.contentComponent
        
        // The inlay goes at the selection start if text is selected, otherwise at the caret
        // offset.
        val startingPos = if(editor.selectionModel.hasSelection()) {
            editor.selectionModel.selectionStart
        } else {
            editor.caretModel.primaryCaret.offset
        }
        val inlay = editor.inlayModel.addBlockElement(startingPos, true, true, 1, inlineChatComponent)
        inlineChatComponent.inlay = inlay

        IdeFocusManager.getInstance(editor.project!!).requestFocus(inlineChatComponent.chatInputPanel.inputComponent, true)

        inlineChats[editor.virtualFile.url] = inlineChatComponent
        return inlineChatComponent
    }

    init {
        // Passes a check that is true only when the chat input for the event's file has focus,
        // plus a lookup of the chat by file URL.
        IdeEditorActionRouter(
            { e, _, _ -> e.virtualFile?.url?.let { inlineChats[it] }?.chatInputPanel?.inputComponent?.hasFocus() ?: false },
            { inlineChats[it.virtualFile.url] }
        )
    }
}
