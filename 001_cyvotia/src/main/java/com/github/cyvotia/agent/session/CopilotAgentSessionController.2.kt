/*
 * Manages one Copilot agent chat session. Each send builds a QUERY message and a RESPONSE message,
 * appends both to `session.messages` and to `component`, then runs `sendMessageTask` on a pooled
 * thread. The most recent pair and its UI components are kept in fields, so `onRetryLastRequest`
 * can remove them and rebuild the same request. Removing a user message and restoring to a
 * checkpoint both update the UI at once and launch the matching background task on
 * `Dispatchers.IO` in `coroutineScope`.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.chat.conversation.agent.rpc.ChatCompletionContentPart
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.FileChatReferencePosition
import com.github.cyvotia.chat.message.references.FileChatReferenceRange
import com.github.cyvotia.chat.message.references.toFileChatReference
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.convertImageToBase64
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotScreenReaderUtil
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.ide.DataManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Controller of a Copilot agent chat session: sends messages, creates request and response
 * messages, removes user messages, restores the session to a checkpoint and retries the last request.
 */
class CopilotAgentSessionController(
    val project: Project,
    private val coroutineScope: CoroutineScope,
    private val log: Logger,
    val component: CopilotAgentSessionComponent
) : SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener,
    AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(project) {

    /**
     * The message pair from the latest `sendMessage` call. Each send overwrites both fields, so a
     * retry only ever replaces that latest pair.
     */
    private var lastActiveRequestMessage: CopilotAgentMessage? = null
    private var lastActiveResponseMessage: CopilotAgentMessage? = null

    /**
     * The UI components returned by `component.addMessage` for that same pair. A retry needs them
     * to remove the pair from the view.
     */
    private var lastActiveRequestComponent: CopilotAgentMessageComponent? = null
    private var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    /**
     * Returns before the request finishes, because the network work runs on a pooled thread. A
     * retry passes no `progressHandlers`.
     */
    private fun sendMessage(
        text: String,
        model: ModelId?,
        contextFiles: List<VirtualFile>,
        currentEditor: Editor?,
        chatModeKind: String,
        customChatModeId: String?,
        agentSlug: String? = null,
        contextSelectionReferences: List<FileChatReference> = emptyList(),
        vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>
    ) {
        // The block runs before the message is appended to `session.messages`, so the message is
        // fully set up when it becomes visible there.
        val request = newRequestMessage {
            // The current editor selection is attached together with the selections of the previous request
            val selectionReferences = mutableListOf<FileChatReference>()
            // Adds nothing when there is no editor, the editor has no file, or nothing is
            // selected.
            currentEditor?.let { editor ->
                editor.virtualFile
                    ?.let { editor.toSelectionFileChatReferenceOrNull(it.toFileChatReference().uri) }
                    ?.let { selectionReferences.add(it) }
            }
            selectionReferences.addAll(contextSelectionReferences)

            // Whole files come first, then selections. For example, two context files plus an
            // editor selection give three references: fileA, fileB, then the ranged selection
            // reference.
            val references: List<ChatReference> = contextFiles.map {
                it.toFileChatReference()
            } + selectionReferences
            contents.add(MessageContent.References(references))
            // The text part always comes first. Image files and in-memory files add further parts.
            // Other files are sent only as references.
            content = createMessageWithVirtualFiles(text, contextFiles)

            this.model = model
            chatMode = chatModeKind
            this.customChatModeId = customChatModeId
            this.agentSlug = agentSlug
        }

        val response = newResponseMessage {
            chatMode = chatModeKind
            this.customChatModeId = customChatModeId
        }

        // Remembered so that `onRetryLastRequest` can remove exactly this pair later.
        lastActiveRequestMessage = request
        lastActiveResponseMessage = response

        lastActiveRequestComponent = component.addMessage(request)
        lastActiveResponseComponent = component.addMessage(response)

        // Screen-reader announcements touch the UI, so they run on the event dispatch thread.
        runInEdt {
            CopilotScreenReaderUtil.announce(CopilotBundle.get("copilot.screenReader.processing.text"), false)
        }

        // `runBlocking` ties up this pooled thread until `sendMessageTask` returns, which keeps
        // the caller's thread free.
        application.executeOnPooledThread {
            runBlocking {
                sendMessageTask(
                    requestController = this@CopilotAgentSessionController,
                    requestMessage = request,
                    progressHandlers = progressHandlers
                )
            }
        }
    }

    private fun Editor.toSelectionFileChatReferenceOrNull(uri: String): FileChatReference? {
        val selectionModel = selectionModel
        if (!selectionModel.hasSelection()) return null
        val start = selectionModel.selectionStart
        val end = selectionModel.selectionEnd
        if (start >= end) return null

        val startPosition = offsetToLogicalPosition(start)
        val endPosition = offsetToLogicalPosition(end)

        return FileChatReference(
            uri = uri,
            range = FileChatReferenceRange(
                start = FileChatReferencePosition(
                    line = startPosition.line,
                    character = startPosition.column
                ),
                end = FileChatReferencePosition(
                    line = endPosition.line,
                    character = endPosition.column
                )
            )
        )
    }

    /**
     * Example: text plus [image.png, an in-memory file, a disk file] gives three parts: the text,
     * a high-detail image URL and the inlined content. The disk file adds nothing here.
     */
    private fun createMessageWithVirtualFiles(
        content: String,
        references: List<VirtualFile>
    ): List<ChatCompletionContentPart> {
        val contentParts = mutableListOf<ChatCompletionContentPart>()
        contentParts.add(ChatCompletionContentPart.Text(text = content))

        references.forEach { file ->
            if (file.isImageFile()) {
                val base64Image = file.convertImageToBase64()
                // An image that cannot be converted is dropped without any notice.
                if (base64Image != null) {
                    contentParts.add(
                        ChatCompletionContentPart.ImageUrl(
                            imageUrl = ChatCompletionContentPart.ImageUrl.ImageURL(
                                url = base64Image,
                                detail = ChatCompletionContentPart.ImageUrl.ImageDetail.high
                            )
                        )
                    )
                }
            } else {
                val reference = file.toFileChatReference()
                // Files of in-memory documents are sent with their content inlined
                if (reference.uri.startsWith("mock:///")) {
                    val fileContent = FileUtil.getOriginalContent(file)
                    contentParts.add(
                        ChatCompletionContentPart.Text(
                            text = """
                        --- Content of ${file.name} ---
                        $fileContent
                        --- End of ${file.name} ---
                        """.trimIndent()
                        )
                    )
                }
            }
        }

        return contentParts
    }

    /**
     * Request messages belong to the session's user. Response messages, created below, belong to
     * `Users.copilotUser`.
     */
    private fun newRequestMessage(block: CopilotAgentMessage.() -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(
            type = CopilotAgentMessageType.QUERY,
            user = session.user
        )

        block(message)

        session.messages.add(message)
        return message
    }

    private fun newResponseMessage(block: CopilotAgentMessage.() -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(
            type = CopilotAgentMessageType.RESPONSE,
            user = Users.copilotUser
        )

        block(message)

        session.messages.add(message)
        return message
    }

    /**
     * Works only on QUERY messages. Any exception is logged rather than thrown, so callers never
     * see a failure.
     */
    fun removeUserMessage(message: CopilotAgentMessage) {
        try {
            if (message.type == CopilotAgentMessageType.QUERY) {
                component.removeUserMessage(message)
                // Both ids are read before the coroutine is launched, so the task uses the values
                // from the time of the call.
                val conversationId = session.conversationId
                val turnId = message.turnId
                // This launch happens before the blank-id check. The background task therefore
                // runs even when the method returns early below.
                coroutineScope.launch(Dispatchers.IO) {
                    removeUserMessageTask(
                        turnId = turnId,
                        controller = this@CopilotAgentSessionController)
                }
                if (conversationId.isBlank() || turnId.isNullOrBlank()) {
                    log.warn("Cannot delete message with empty conversation id or turn id")
                    return
                }
                conversationService.deleteTurn(session, message)
            } else {
                log.warn("The message is not a user message: ${message.stringContent}")
            }
        } catch (e: Exception) {
            log.error("Failed to remove user message: ${message.stringContent}", e)
        }
    }

    /**
     * Collects turn ids from every restore in this controller. Nothing in this class removes
     * entries, and ids from separate restores are not checked against each other for duplicates.
     */
    private var deletedTurnIdsList: MutableList<String> = mutableListOf()

    /**
     * Returns without doing anything if the component is not in the current list.
     */
    private fun restoreToMessage(messageComponent: CopilotAgentMessageComponent) {
        val components = component.messageComponents
        val startIndex = components.indexOf(messageComponent)

        if (startIndex == -1) return

        // Takes the chosen component and everything after it. Components that are not message
        // components are skipped. For example, restoring to m2 in [m1, m2, m3, m4] removes m2
        // through m4.
        val messageComponentsToRemove =
            components
                .slice(startIndex..components.lastIndex)
                .mapNotNull { it as? CopilotAgentMessageComponent }

        // Messages without a turn id are dropped. The set merges a request and response that share
        // a turn, so [t2, t2, t3] becomes {t2, t3}.
        val deletedTurnIds =
            messageComponentsToRemove
                .mapNotNull { it.message.turnId }
                .toSet()

        deletedTurnIdsList.addAll(deletedTurnIds)

        // The background task starts before the components are removed. The ids were captured
        // above, so that removal does not change what the task receives.
        coroutineScope.launch(Dispatchers.IO) {
            restoreToMessageTask(deletedTurnIds, this@CopilotAgentSessionController)
        }
        component.removeCurrentAndBelowComponents(messageComponent)

        // The toolbar refresh runs on the event dispatch thread because it changes Swing state.
        runInEdt {
            component.updateToolBar()
        }
    }

    /**
     * Does nothing until a message has been sent. Otherwise it removes the last pair from both the
     * session and the view, then resends with the same settings. The new pair becomes the latest
     * one.
     */
    override fun onRetryLastRequest() {
        val lastMessage = lastActiveRequestMessage ?: return

        lastActiveRequestMessage?.let { session.messages.remove(it) }
        lastActiveResponseMessage?.let { session.messages.remove(it) }

        lastActiveRequestComponent?.let { component.removeMessage(it) }
        lastActiveResponseComponent?.let { component.removeMessage(it) }

        val text = lastMessage.stringContent
        val model = lastMessage.model
        // An unset chat mode falls back to "Agent".
        val chatModeKind = lastMessage.chatMode ?: "Agent"
        val customChatModeId = lastMessage.customChatModeId
        val agentSlug = lastMessage.agent?.slug

        val lastReferences: List<ChatReference> = reveal(lastMessage.contents)
            .filterIsInstance<MessageContent.References>()
            .flatMap { it.references }

        // References that have a range were selections. They are passed back as selection
        // references instead of being resolved to files.
        val contextSelectionReferences = lastReferences
            .filterIsInstance<FileChatReference>()
            .filter { it.range != null }

        // References without a range, and directory references, are turned back into files through
        // `VirtualFileManager`. URIs that no longer resolve are dropped.
        val contextFiles = lastReferences.mapNotNull { reference ->
            when (reference) {
                is FileChatReference ->
                    if (reference.range == null) VirtualFileManager.getInstance().findFileByUrl(reference.uri) else null

                is DirectoryChatReference ->
                    VirtualFileManager.getInstance().findFileByUrl(reference.uri)

                else -> null
            }
        }

        // The editor is looked up again at retry time, so its current selection is attached, not
        // the one from the original send.
        val dataContext = DataManager.getInstance().getDataContext(component)
        val currentEditor = getCurrentEditor(
            project = project,
            dataContext = dataContext
        )

        sendMessage(
            text,
            model,
            contextFiles,
            currentEditor,
            chatModeKind,
            customChatModeId,
            agentSlug,
            contextSelectionReferences
        )
    }
}
