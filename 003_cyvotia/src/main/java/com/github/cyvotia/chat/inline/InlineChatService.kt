/*
 * Application-wide service that keeps at most one inline chat per file, held in a concurrent map
 * keyed by the file URL. openInlineChat checks with InlineChatStatusService that the file is
 * enabled, then toggles on the EDT. Toggling closes any existing chat for the file and opens a new
 * one at the caret, unless the caret is still at the old inlay's offset. Closing disposes the
 * inlay, destroys the chat session, detaches the component from the editor and removes the map
 * entry. Companion wrappers fetch the service instance and delegate to it.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.inline.status.InlineChatStatusService
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.ui.component.findAncestor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFocusManager

import java.util.concurrent.ConcurrentHashMap

class InlineChatService : Disposable {

    companion object {

        private val INLINE_CHAT_COMPONENT_SET_KEY =
            Key.create<Boolean>("copilot.chat.inline.chat.component.set")

        private val INLINE_CHAT_COMPONENT_KEY =
            Key.create<InlineChatComponent>("copilot.chat.inline.chat.component")

        /**
         * Resolved again on each access; throws RuntimeException when the application has no
         * registered instance.
         */
        private val inlineChatService: InlineChatService
            get() = ApplicationManager.getApplication().getService(InlineChatService::class.java)
                ?: throw RuntimeException(
                    "Cannot find service ${InlineChatService::class.java.name} (classloader: ${InlineChatService::class.java.classLoader}"
                )

        fun getInlineChat(editor: Editor): InlineChatComponent? = inlineChatService.getInlineChat(editor)

        fun openInlineChat(editor: Editor) {
            inlineChatService.openInlineChat(editor)
        }

        fun closeInlineChat(editor: Editor) {
            inlineChatService.closeInlineChat(editor)
        }

        fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
            inlineChatService.closeInlineChat(inlineChatComponent)
        }
    }

    /**
     * Keyed by the VirtualFile URL, so all editors showing the same file share a single entry.
     */
    private val inlineChats = ConcurrentHashMap<String, InlineChatComponent>()
    private val inlineStatusService = InlineChatStatusService()

    /**
     * Passed to every InlineChatComponent this service creates.
     */
    private val persistenceService: ChatSessionPersistenceService =
        chatSessionsPersistenceService(project, "GitHub Copilot")

    init {
        // A global disable closes every open inline chat.
        inlineStatusService.onGloballyDisabled {
            closeAllInlineChats()
        }
        IdeEditorActionRouter(
            this,
            { editor -> getInlineChat(editor) }
        ).init()
    }

    /**
     * Each close removes its own entry while the values are being iterated; ConcurrentHashMap's
     * weakly consistent iterators allow this without ConcurrentModificationException, and clear()
     * empties anything left.
     */
    override fun dispose() {
        inlineChats.values.forEach { closeInlineChat(it) }
        inlineChats.clear()
    }

    fun closeInlineChat(editor: Editor) {
        // The !! throws NullPointerException when the file has no registered chat, so only call
        // this for open chats. The inlay is disposed before the component is removed, and
        // revalidate and repaint refresh the editor afterwards.
        val inlineChatComponent: InlineChatComponent = inlineChats[editor.virtualFile.url]!!
        val inlay = inlineChatComponent.inlay
        if (inlay != null) {
            inlay.dispose()
        }
        inlineChatComponent.inlay = null
        inlineChatComponent.chatInputPanel.chatSessionController.destroyChatSession()
        inlineChatComponent.editor.contentComponent.remove(inlineChatComponent)
        inlineChatComponent.editor.contentComponent.revalidate()
        inlineChatComponent.editor.contentComponent.repaint()
        inlineChats -= editor.virtualFile.url
    }

    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    private fun closeAllInlineChats() {
        inlineChats.values.forEach { closeInlineChat(it) }
    }

    /**
     * Looks in the map by URL first. When the editor has no file, or no chat is registered for it,
     * it falls back to the cached user-data lookup.
     */
    fun getInlineChat(editor: Editor): InlineChatComponent? =
        editor.virtualFile?.url?.let { inlineChats[editor.virtualFile.url] } ?: getInlineChatFromUserData(editor)

    private fun getInlineChatFromUserData(editor: Editor): InlineChatComponent? {
        // Check if we've already set the InlineChatComponent
        // We can't rely on null check as the component may legitimately be null
        if (!INLINE_CHAT_COMPONENT_SET_KEY.get(editor, false)) {
            // Computed only once per editor; later calls return the stored result even if the
            // component hierarchy changes.
            editor.putUserData(INLINE_CHAT_COMPONENT_KEY, editor.component.findAncestor(InlineChatComponent::class))
            editor.putUserData(INLINE_CHAT_COMPONENT_SET_KEY, true)
        }
        return editor.getUserData(INLINE_CHAT_COMPONENT_KEY)
    }

    fun openInlineChat(editor: Editor) {
        // Editors without a virtual file or URI are ignored, and so are files the status service
        // reports as disabled.
        editor.virtualFile?.uri?.let {
            inlineStatusService.ifEnabledForFile(it) {
                runOnEdt {
                    // Opening is skipped whenever the user-data lookup finds an
                    // InlineChatComponent for this editor.
                    if (getInlineChatFromUserData(editor) == null) {
                        toggleInlineChat(editor)
                    }
                }
            }
        }
    }

    private fun toggleInlineChat(editor: Editor) {

        var openInlineAtCurrentCaret = true

        // If we already have a chat in this file, and our caret position hasn't changed, toggle it off. If it has, toggle a new one
        if (inlineChats.containsKey(editor.virtualFile.url)) {
            // Example: an inlay at offset 120 with the caret at 120 only closes the chat. With the
            // caret at 200, the chat is closed and a new one opens at 200.
            inlineChats[editor.virtualFile.url]?.inlay?.let { inlay ->
                if (inlay.offset == editor.caretModel.primaryCaret.offset) {
                    openInlineAtCurrentCaret = false
                }
            }
            closeInlineChat(editor)
        }

        // Now open an inline chat at the current caret
        if (openInlineAtCurrentCaret) {
            InlineChatComponent(
                this,
                persistenceService,
                editor
            ).also { inlineChatComponent ->
                editor.contentComponent.add(inlineChatComponent)
                inlineChatComponent.setInlineContainer(editor.contentComponent)
                // A selection wins over the caret, so selecting offsets 40 to 90 anchors the inlay
                // at 40.
                val targetOffset = if (editor.selectionModel.hasSelection()) {
                    editor.selectionModel.selectionStart
                } else {
                    editor.caretModel.primaryCaret.offset
                }
                inlineChatComponent.createInlay(targetOffset)
                // editor.project!! throws for editors that have no project.
                IdeFocusManager.getInstance(editor.project!!).requestFocus(inlineChatComponent.chatInputPanel.inputComponent, true)
                // Registered after createInlay, so a later toggle can compare this inlay's offset
                // with the caret.
                inlineChats[editor.virtualFile.url] = inlineChatComponent
            }
        }
    }
}
