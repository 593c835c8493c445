/*
 * Tracks at most one inline chat per file URL: it opens, looks up and closes chats, and keeps
 * their place across a file close when work is pending. openInlineChat checks that the file is
 * enabled. It then toggles on the EDT: it closes the file's existing chat and opens a new one at
 * the selection start or caret, unless the caret sits on the old inlay. A file-editor listener,
 * added once per project, drives onFileClosed and onFileOpened through the shared
 * suspendedSessions map. Closing removes the map entry at once, disposes the UI later on the EDT
 * and destroys the session on a pooled thread.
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
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import kotlinx.coroutines.CoroutineScope
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class InlineChatService(val coroutineScope: CoroutineScope) : Disposable {
    private val log: Logger = GitHubLogger(this::class.java)
    /**
     * Keyed by the virtual file URL, so a file has at most one tracked chat however many editors
     * show it.
     */
    private val inlineChats: MutableMap<String, InlineChatComponent> = ConcurrentHashMap()
    /**
     * Holds the inlay offset of chats that had pending changes when their file closed; entries
     * leave on restore or on project disposal.
     */
    private val suspendedSessions = ConcurrentHashMap<SuspendedSessionKey, SuspendedInlineChatState>()
    /**
     * Projects that already have the file-editor listener; weak keys don't keep a project alive,
     * and the project's disposer also removes its entry.
     */
    private val projectsWithListeners: MutableSet<Project> =
        Collections.synchronizedSet(
            Collections.newSetFromMap(WeakHashMap()),
        )

    override fun dispose() {
        // Each close removes its entry while the values are being iterated, which
        // ConcurrentHashMap's weakly consistent iterator tolerates.
        inlineChats.values.forEach(this::closeInlineChat)
        inlineChats.clear()
        suspendedSessions.clear()
        projectsWithListeners.clear()
    }

    init {
        // Disabling globally closes every tracked chat.
        InlineChatStatusService().onGloballyDisabled {
            closeAllInlineChats()
        }

        // The router gets the inline-chat-focused scope predicate and uses getInlineChat to find
        // the chat for an editor.
        IdeEditorActionRouter(DefaultActionScopePredicateFactory(this).predicate(ActionScope.INLINE_CHAT_FOCUSED), {
            getInlineChat(it)
        })
    }

    /**
     * Closes the current inline chat and removes it from the cache.
     * Ensures that all UI components and service resources are properly released.
     */
    fun closeInlineChat(editor: Editor) {
        // An editor with no virtual file has no map key, so nothing can be closed for it.
        val chatUrl = editor.virtualFile?.url

        if (chatUrl == null) {
            log.debug("Cannot close inline chat: virtual file URL is null")
            return
        }

        val inlineChat = inlineChats[chatUrl]
        if (inlineChat == null) {
            log.debug("No inline chat found for editor at URL: $chatUrl")
            return
        }

        // The entry is removed before the deferred teardown, so lookups and a following toggle
        // stop seeing this chat right away.
        inlineChats.remove(chatUrl)
        log.debug("Removed inline chat from map for URL: $chatUrl")

        // UI teardown is queued to the EDT, so during a toggle the new component is added before
        // the old one is removed.
        ApplicationManager.getApplication().invokeLater {
            // First dismiss UI components and event listeners
            Disposer.dispose(inlineChat)

            // Ensure UI components are removed regardless
            inlineChat.editor.contentComponent.let {
                it.remove(inlineChat)
                it.revalidate()
                it.repaint()
            }

            log.debug("UI components disposed and removed for inline chat")
        }

        // The session is destroyed on a pooled thread, with no ordering against the UI teardown;
        // failures are logged, not rethrown.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                inlineChat.chatInputPanel.chatSessionController.destroyChatSession()
                log.debug("Chat session successfully destroyed")
            } catch (e: Exception) {
                log.error("Failed to destroy chat session", e)
            }
        }

        log.debug("Inline chat closing process initiated")
    }

    fun getInlineChat(editor: Editor): InlineChatComponent? {
        // 1st try from our inline chat map.
        // this works when we've opened it from an action.
        if (editor.virtualFile?.url != null) {
            // Finds chats opened through this service, which are keyed by file URL.
            inlineChats[editor.virtualFile!!.url]?.let { return it }
        }

        // Fallback for editors not in the map, such as an editor whose component is nested inside
        // an InlineChatComponent.
        return getInlineChatFromUserData(editor)
    }

    // Falls back to the inline chat that contains the editor's component;
    // the lookup result is cached in the editor's user data.
    private fun getInlineChatFromUserData(editor: Editor): InlineChatComponent? {
        // The flag makes a null result cacheable too, so the ancestor search runs at most once per
        // editor; later re-parenting is not noticed.
        if (!INLINE_CHAT_COMPONENT_SET_KEY.get(editor, false)) {
            editor.putUserData(
                INLINE_CHAT_COMPONENT_KEY,
                findAncestor(editor.component, InlineChatComponent::class),
            )
            editor.putUserData(
                INLINE_CHAT_COMPONENT_SET_KEY,
                true,
            )
        }
        return editor.getUserData(INLINE_CHAT_COMPONENT_KEY)
    }

    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    private fun closeAllInlineChats() {
        inlineChats.values.forEach(this::closeInlineChat)
    }

    fun openInlineChat(
        editor: Editor,
        entryPoint: InlineChatEntryPoint,
    ) {
        val file = editor.virtualFile ?: return
        InlineChatStatusService().ifEnabledForFile(file.getUri()) {
            runOnEdt {
                // Only proceeds when the editor is not itself inside an inline chat, so invoking
                // from a chat's own input doesn't nest another one.
                val chat = getInlineChatFromUserData(editor)
                if (chat == null) {
                    toggleInlineChat(editor, entryPoint)
                }
            }
        }
    }

    /**
     * Toggle inline chat in the current editor
     */
    private fun toggleInlineChat(
        editor: Editor,
        entryPoint: InlineChatEntryPoint,
    ) {
        // Becomes false only when a chat exists and the caret is at its inlay. Example: with an
        // inlay at 120 and the caret at 120, the chat just closes; with the caret at 300, it
        // closes and reopens at 300.
        var openInlineAtCurrentCaret = true

        // Close existing chat if present
        if (inlineChats.containsKey(editor.virtualFile!!.url)) {
            val inlineChatComponent = inlineChats[editor.virtualFile!!.url]
            inlineChatComponent?.inlay?.let { inlay ->
                openInlineAtCurrentCaret = inlay.offset != editor.caretModel.primaryCaret.offset
            }
            closeInlineChat(editor)
        }

        if (openInlineAtCurrentCaret) {
            // A project-less editor gets no new chat, even though any existing one was already
            // closed.
            val project = editor.project ?: return
            ensureProjectListener(project)
            val inlineChatComponent = InlineChatComponent(this, project, editor)
            editor.contentComponent.add(inlineChatComponent)
            inlineChatComponent.inlineContainer = editor.contentComponent

            // Create inlay and focus input for new chat
            // if no selection, use caret position
            val offset =
                if (editor.selectionModel.hasSelection()) {
                    editor.selectionModel.selectionStart
                } else {
                    editor.caretModel.primaryCaret.offset
                }
            inlineChatComponent.createInlay(offset)
            // Moves keyboard focus into the new chat's input.
            IdeFocusManager.getInstance(project).requestFocus(inlineChatComponent.chatInputPanel.inputComponent, true)

            // Registered only after the inlay exists, so lookups never find a half-built chat.
            inlineChats[editor.virtualFile!!.url] = inlineChatComponent

            // Track telemetry when inline chat is opened
            val fileExtension = editor.virtualFile?.extension ?: "unknown"
            // Read on the EDT before handing off, because the telemetry runs on a pooled thread.
            val hasSelection = editor.selectionModel.hasSelection()
            ApplicationManager.getApplication().executeOnPooledThread {
                InlineChatTelemetry.trackOpened(project, entryPoint, fileExtension, hasSelection)
            }
        }
    }

    private fun ensureProjectListener(project: Project) {
        // add returns false for a known project, so the subscription happens once per project.
        if (!projectsWithListeners.add(project)) return

        // On project disposal the project is forgotten and its suspended sessions are dropped, so
        // entries for its location hash don't linger.
        Disposer.register(project) {
            projectsWithListeners.remove(project)
            clearSuspendedSessionsForProject(project)
        }

        // connect(project) ties the subscription's lifetime to the project.
        val connection = project.messageBus.connect(project)
        connection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    onFileOpened(source, file, project)
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    onFileClosed(file, project)
                }
            },
        )
    }

    private fun onFileClosed(file: VirtualFile, project: Project) {
        val fileUrl = file.url
        // Only chats whose editor belongs to this project are handled, since the same URL may be
        // open in another project.
        val chat = inlineChats[fileUrl]?.takeIf { it.editor.project == project } ?: return
        val sessionController = chat.chatInputPanel.chatSessionController

        // A chat without pending changes is neither suspended nor closed by this handler.
        if (!sessionController.hasPendingChanges()) return

        // A chat without an inlay is saved at offset 0, the document start.
        val offset = chat.inlay?.offset ?: 0
        suspendedSessions[suspendedSessionKey(project, fileUrl)] = SuspendedInlineChatState(offset = offset)

        log.debug("Suspended inline chat session for file: $fileUrl at offset $offset")

        // Keep the pending diff when the inline chat is disposed
        sessionController.setPreserveDiffOnDispose()

        // Closed only after preserve-diff is set, so disposal keeps the pending diff.
        closeInlineChat(chat)
    }

    private fun onFileOpened(source: FileEditorManager, file: VirtualFile, project: Project) {
        val fileUrl = file.url
        val sessionKey = suspendedSessionKey(project, fileUrl)
        // Only files with a suspended snapshot for this project are restored.
        val savedState = suspendedSessions[sessionKey] ?: return

        // If no text editor is found, the entry stays for a later open. After a restore, it is
        // removed only if it still equals this snapshot, so a newer suspension under the same key
        // survives.
        log.debug("Restoring inline chat session for file: $fileUrl at offset ${savedState.offset}")

        // Get the editor for this file
        val editor = (
            source.getSelectedEditor(file) as? TextEditor
                ?: source.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()
            )?.editor ?: return

        // Restore the inline chat UI
        restoreInlineChat(editor, project, savedState)
        // Remove the saved state only if restoration was triggered for this exact snapshot.
        suspendedSessions.remove(sessionKey, savedState)
    }

    /**
     * Pairs the project's location hash with the file URL, so the same URL in two projects yields
     * distinct keys.
     */
    private fun suspendedSessionKey(project: Project, fileUrl: String): SuspendedSessionKey {
        return SuspendedSessionKey(
            projectLocationHash = project.locationHash,
            fileUrl = fileUrl,
        )
    }

    private fun clearSuspendedSessionsForProject(project: Project) {
        val projectLocationHash = project.locationHash
        // Drops every suspended entry belonging to this project.
        suspendedSessions.keys.removeIf { it.projectLocationHash == projectLocationHash }
    }

    private fun restoreInlineChat(editor: Editor, project: Project, state: SuspendedInlineChatState) {
        // Unlike toggleInlineChat, this doesn't close an existing chat, request focus or send
        // telemetry; an existing map entry for the URL is overwritten.
        val inlineChatComponent = InlineChatComponent(this, project, editor)
        editor.contentComponent.add(inlineChatComponent)
        inlineChatComponent.inlineContainer = editor.contentComponent

        // Create inlay at the saved offset (clamp to document length in case it changed)
        val safeOffset = state.offset.coerceAtMost(editor.document.textLength)
        // The saved offset is clamped to the current length: a saved 500 in a 300-character
        // document gives 300.
        inlineChatComponent.createInlay(safeOffset)

        inlineChats[editor.virtualFile!!.url] = inlineChatComponent

        // Show the controls for the restored agent session
        inlineChatComponent.showRestoredAgentSessionButtons()
    }

    companion object {
        /**
         * Resolves the application-level instance and throws if the service isn't registered.
         */
        private fun getInlineChatService(): InlineChatService {
            val application = ApplicationManager.getApplication()
            return application.getService(InlineChatService::class.java) ?: throw RuntimeException(
                "Cannot find service " + InlineChatService::class.java.getName() +
                    " (classloader: " + InlineChatService::class.java.getClassLoader(),
            )
        }

        /**
         * Separates "looked up and found none" from "never looked up" in an editor's user data.
         */
        private val INLINE_CHAT_COMPONENT_SET_KEY: Key<Boolean> =
            Key.create("copilot.chat.inline.chat.component.set")

        private val INLINE_CHAT_COMPONENT_KEY: Key<InlineChatComponent> =
            Key.create("copilot.chat.inline.chat.component")

        /**
         * Static-style entry points that forward to the application service instance.
         */
        fun getInlineChat(editor: Editor): InlineChatComponent? {
            return getInlineChatService().getInlineChat(editor)
        }

        fun openInlineChat(
            editor: Editor,
            entryPoint: InlineChatEntryPoint,
        ) {
            getInlineChatService().openInlineChat(editor, entryPoint)
        }

        fun closeInlineChat(editor: Editor) {
            getInlineChatService().closeInlineChat(editor)
        }

        fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
            getInlineChatService().closeInlineChat(inlineChatComponent)
        }
    }
}
