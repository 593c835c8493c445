/*
 * Tracks at most one inline chat per file, keyed by the editor's virtual file URL, and opens,
 * toggles and closes those chat components inside the editor. The companion looks up the
 * application-level service, so callers can use static-style helpers. Opening first asks the
 * status service whether the file is enabled. It then toggles on the EDT: any existing chat is
 * closed, and a new one is created at the caret or at the selection start, unless the caret sits
 * at the old inlay. Closing removes the map entry at once, tears down the UI on the EDT and
 * destroys the chat session on a pooled thread, and a global disable closes every open chat.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.inline.status.InlineChatStatusService
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.component.findAncestor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFocusManager
import java.util.concurrent.ConcurrentHashMap

class InlineChatService : Disposable {

    private val log: Logger = GitHubLogger(InlineChatService::class.java)

    /**
     * All currently open inline chats.
     */
    private val inlineChats = ConcurrentHashMap<String, InlineChatComponent>()

    private val inlineStatusService: InlineChatStatusService = InlineChatStatusService()

    init {
        // Registered once at construction; when the status service reports inline chat disabled
        // everywhere, every tracked chat is closed.
        inlineStatusService.onGloballyDisabled {
            closeAllInlineChats()
        }

        // The lookup lambda lets the router resolve an editor to its chat through getInlineChat,
        // which covers both map entries and editors nested inside a chat component.
        IdeEditorActionRouter(this, { getInlineChat(it) })
            .init()
    }

    companion object {

        /**
         * Marks that the ancestor search for this editor has run, so a null result is cached as
         * well and the search is never repeated for that editor.
         */
        private val INLINE_CHAT_COMPONENT_SET_KEY = Key.create<Boolean>("copilot.chat.inline.chat.component.set")
        private val INLINE_CHAT_COMPONENT_KEY = Key.create<InlineChatComponent>("copilot.chat.inline.chat.component")

        /**
         * Throws RuntimeException when the application has no instance registered, so every
         * companion helper fails loudly instead of returning null.
         */
        private fun getInlineChatService(): InlineChatService {
            val serviceClass = InlineChatService::class.java
            return ApplicationManager.getApplication().getService(serviceClass)
                ?: throw RuntimeException(
                    "Cannot find service ${serviceClass.name} (classloader: ${serviceClass.classLoader}"
                )
        }

        fun getInlineChat(editor: Editor): InlineChatComponent? {
            return getInlineChatService().getInlineChat(editor)
        }

        fun openInlineChat(editor: Editor) {
            getInlineChatService().openInlineChat(editor)
        }

        fun closeInlineChat(editor: Editor) {
            getInlineChatService().closeInlineChat(editor)
        }

        fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
            getInlineChatService().closeInlineChat(inlineChatComponent)
        }
    }

    /**
     * Closes each tracked chat, which schedules UI and session teardown, then clears the map;
     * iterating a ConcurrentHashMap while closeInlineChat removes entries does not throw.
     */
    override fun dispose() {
        for (inlineChat in inlineChats.values) {
            closeInlineChat(inlineChat)
        }
        inlineChats.clear()
    }

    /**
     * Closes an inline chat session for the specified editor.
     * Disposes of UI components, removes from tracking, and destroys the chat session.
     *
     * @param editor The editor whose inline chat should be closed
     */
    fun closeInlineChat(editor: Editor) {
        // Early return if no virtual file associated
        val chatUrl = editor.virtualFile?.url ?: run {
            log.debug("Cannot close inline chat: virtual file URL is null")
            return
        }

        // Check if chat exists for this editor
        val inlineChat = inlineChats[chatUrl] ?: run {
            log.debug("No inline chat found for editor at URL: $chatUrl")
            return
        }

        // Remove from tracking first
        inlineChats.remove(chatUrl)
        log.debug("Removed inline chat from map for URL: $chatUrl")

        // Dispose UI components on EDT
        ApplicationManager.getApplication().invokeLater {
            inlineChat.inlay?.dispose()
            inlineChat.inlay = null
            inlineChat.editor.contentComponent.remove(inlineChat)
            inlineChat.editor.contentComponent.revalidate()
            inlineChat.editor.contentComponent.repaint()
            log.debug("UI components disposed and removed for inline chat")
        }

        // Destroy chat session in background thread
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                inlineChat.chatInputPanel.chatSessionController.destroyChatSession()
                log.debug("Chat session successfully destroyed")
            } catch (e: Exception) {
                log.error("Failed to destroy chat session", e)
                // Continue cleanup even if session destruction fails
            }
        }

        log.debug("Inline chat closing process initiated")
    }

    /**
     * Delegates by the component's editor, so it closes whatever chat is mapped to that editor's
     * file URL.
     */
    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    /**
     * Closes all currently open inline chats.
     * Used when inline chat is disabled globally.
     */
    private fun closeAllInlineChats() {
        // Close each chat (closeInlineChat already removes from the map)
        inlineChats.values.forEach { closeInlineChat(it) }
    }

    fun getInlineChat(editor: Editor): InlineChatComponent? {
        // The map is checked first by file URL; only when it has no entry does the lookup fall
        // back to the component-hierarchy search.
        val chatComponent = editor.virtualFile?.url?.let { inlineChats[it] }
        return if (chatComponent != null) chatComponent else getInlineChatFromUserData(editor)
    }

    private fun getInlineChatFromUserData(editor: Editor): InlineChatComponent? {
        // Lazy initialization: only search hierarchy once, then cache result
        if (!INLINE_CHAT_COMPONENT_SET_KEY.get(editor, false)) {
            // Stores the nearest InlineChatComponent ancestor of the editor's component, or null
            // when there is none, and that value is returned for this editor from then on.
            editor.putUserData(
                INLINE_CHAT_COMPONENT_KEY,
                editor.component.findAncestor(InlineChatComponent::class)
            )
            editor.putUserData(INLINE_CHAT_COMPONENT_SET_KEY, true)
        }

        return editor.getUserData(INLINE_CHAT_COMPONENT_KEY)
    }

    fun openInlineChat(editor: Editor) {
        // Both a virtual file and its URI are needed for the status check, so editors lacking
        // either are ignored without logging.
        val virtualFile = editor.virtualFile ?: return
        val fileUri = virtualFile.getUri() ?: return

        inlineStatusService.ifEnabledForFile(fileUri) {
            runOnEdt {
                // An editor whose component lies inside an inline chat component never gets a new
                // chat opened over it.
                val inlineChatComponent = getInlineChatFromUserData(editor)

                if (inlineChatComponent == null) {
                    toggleInlineChat(editor)
                }
            }
        }
    }

    private fun toggleInlineChat(editor: Editor) {
        // Stays true when no chat exists for this file, so a fresh chat is always opened in that
        // case.
        var openInlineAtCurrentCaret = true

        if (inlineChats.containsKey(editor.virtualFile.url)) {
            // Example: with the chat inlay at offset 120 and the caret at 120 this is false, so
            // the chat is only closed; with the caret at 300 it is true, so the old chat is closed
            // and a new one opens at 300.
            openInlineAtCurrentCaret =
                inlineChats[editor.virtualFile.url]?.inlay?.offset != editor.caretModel.primaryCaret.offset

            closeInlineChat(editor)
        }

        if (openInlineAtCurrentCaret) {
            // Without a project no component is created, even though any existing chat has already
            // been closed above.
            val project = editor.project ?: return
            val inlineChatComponent = InlineChatComponent(this, project, editor)

            editor.contentComponent.add(inlineChatComponent)
            inlineChatComponent.inlineContainer = editor.contentComponent

            // With a selection the chat anchors at its start whatever the caret position, e.g. a
            // selection spanning 40 to 90 puts the inlay at 40.
            val offset =
                if (editor.selectionModel.hasSelection()) {
                    editor.selectionModel.selectionStart
                } else {
                    editor.caretModel.primaryCaret.offset
                }

            inlineChatComponent.createInlay(offset)

            val focusManager = IdeFocusManager.getInstance(project)
            focusManager.requestFocus(inlineChatComponent.chatInputPanel.inputComponent, true)

            // Registered only after the inlay and focus are set up, replacing the entry that
            // closeInlineChat removed.
            inlineChats[editor.virtualFile.url] = inlineChatComponent
        }
    }
}
