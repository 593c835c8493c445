/*
 * Opens and closes inline chats by pairing each InlineChatComponent with a block inlay in its
 * editor and recording it in a map keyed by the file's URL. Opening a chat for a file that already
 * has one closes the old chat first, so a file never holds two.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.wm.IdeFocusManager
import java.awt.Rectangle

/**
 * Keeps the open inline chats, at most one per file, keyed by the file URL.
 */
internal class InlineChatService {
    private val inlineChats = mutableMapOf<String, InlineChatComponent>()

    /**
     * Both lambdas find the chat by the editor's file URL. The first is true only when that chat's
     * text area has focus, and false when the file has no URL or no chat.
     */
    init {
        IdeEditorActionRouter(
            { editor, caret, context ->
                editor.virtualFile?.url?.let { url ->
                    inlineChats[url]
                }?.textInput?.hasFocus() ?: false
            },
            {
                inlineChats[it.virtualFile.url]
            })
    }

    fun closeInlineChat(editor: Editor) {
        // Throws if this file has no open chat. The inlay is disposed before the panel is removed
        // and the map entry dropped.
        val inlineChat = inlineChats[editor.virtualFile.url]!!
        inlineChat.inlay?.dispose()
        inlineChat.inlay = null
        inlineChat.editor.contentComponent.remove(inlineChat)
        inlineChats.remove(editor.virtualFile.url)
    }

    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    fun openInlineChat(editor: Editor): InlineChatComponent {
        if (inlineChats.containsKey(editor.virtualFile.url)) {
            closeInlineChat(editor)
        }

        val inlineChatComponent = InlineChatComponent(editor)

        editor.contentComponent.add(inlineChatComponent)
        inlineChatComponent.inlineContainer = editor.contentComponent

        // The chat anchors at the start of the selection, or else at the primary caret.
        val offset = if (editor.selectionModel.hasSelection()) {
            editor.selectionModel.selectionStart
        } else {
            editor.caretModel.primaryCaret.offset
        }

        val inlay = editor.inlayModel.addBlockElement(
            offset,
            true,
            true,
            1,
            inlineChatComponent)

        inlineChatComponent.inlay = inlay

        val pixelPosition = editor.offsetToXY(offset)
        // The first placement puts the panel above the anchor line and spans the content width.
        // For example, a line top of y=500 and a height of 400 give a top of 100. paint later
        // snaps the panel to the inlay's bounds.
        inlineChatComponent.bounds =
            Rectangle(
                0,
                pixelPosition.y - inlineChatComponent.height,
                editor.contentComponent.width,
                inlineChatComponent.height)
        IdeFocusManager.getInstance(editor.project!!).requestFocus(inlineChatComponent.textInput, true)
        inlineChats[editor.virtualFile.url] = inlineChatComponent
        return inlineChatComponent
    }
}
