/*
 * Connects one chat session to its UI component, its conversation backend and, when present, the
 * project's persisted store. The controller registers for file reference events and keeps
 * currentReferences in step with the input panel's explicit references. When the user sends a
 * message, addUserMessage builds a query, shows it, persists the session if it is new and runs the
 * reply on a pooled thread. Progress callbacks feed the reply component's typewriter on the UI
 * thread, and the completion and error handlers unlock the session once typing drains. Each
 * streaming reply is tracked with its disposable so stopActiveResponses can cancel them together.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.ConversationServiceFactory
import com.github.cyvotia.chat.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.chat.conversation.conversationProgressHandler
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.github.cyvotia.chat.references.ChatReferenceRemovalListener
import com.github.cyvotia.chat.message.references.toFileChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.auth.RemoteAgentAuthPanel
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.toChatSession
import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.safelyDispose
import com.github.cyvotia.user.CopilotUserService
import com.github.cyvotia.user.UserService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * The default user service is fetched from the application and fails with RuntimeException when
 * absent; the cast also throws if the registered service is not a CopilotUserService.
 */
class ChatSessionController(
    override val chatSessionManager: SessionManager = ChatSessionManager(),
    copilotUserService: UserService = (ApplicationManager.getApplication().getService(UserService::class.java)
        ?: throw RuntimeException("Cannot find service ${UserService::class.java.name} (classloader: ${UserService::class.java.classLoader}")) as CopilotUserService,
    conversationServiceFactory: ConversationServiceFactory = CopilotConversationServiceFactory,
    /** A stored conversation this controller opens again; a new session without one. */
    persistedSession: PersistedChatSession? = null,
) : SessionController, ChatReferenceAdditionListener, ChatReferenceRemovalListener {
    val promptTemplateService = PromptTemplateService()
    /**
     * Property initializers run in declaration order, so the factory receives this controller
     * before session and component are set.
     */
    var conversationService: ConversationService = conversationServiceFactory.create(this)
    /**
     * Files currently attached as explicit references; onReferenceAddition checks it to reject
     * duplicates.
     */
    val currentReferences: MutableSet<VirtualFile> = mutableSetOf()
    /**
     * Keyed by reply component, holding the disposable handed over by onBegin; it is written from
     * the pooled-thread callbacks and read by stopActiveResponses.
     */
    private val activeCopilotResponses: MutableMap<CopilotMessageComponent, Disposable> = ConcurrentHashMap()

    /**
     * These registrations are not tied to a project, so each handler below compares projects
     * itself and returns early for another project's events.
     */
    init {
        ChatReferenceAdditionListener.register(this)
        ChatReferenceRemovalListener.register(this)
    }

    /**
     * A restored session gets a user built from the current user's name only, while a fresh
     * session caches the full user object.
     */
    override var session: ChatSession = persistedSession?.toChatSession(this, GitHubUser(copilotUserService.getUser().name))
        ?: ChatSession(cachedUser = copilotUserService.getUser(), controller = this)
        set(value) {
            // A reassigned session is pointed back at this controller before it is stored.
            value.controller = this
            field = value
        }

    /**
     * Built after session is initialized, so the component can read it from this controller.
     */
    val component = ChatSessionComponent(this)

    /**
     * Example: a file added in another project stops at the first check, a second add of the same
     * file stops at the second, and a binary file at the third; only the remaining files reach the
     * set and the input panel.
     */
    override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
        // Ensure we add the reference to the correct project
        if (chatSessionManager.project != project) return
        // Ensure we don't add a file twice
        if (currentReferences.contains(virtualFile)) return
        // Ensure we don't add binary files
        if (virtualFile.fileType.isBinary) return
        currentReferences.add(virtualFile)
        // Add reference to the chat input panel
        component.chatInputPanel.addExplicitReference(project, virtualFile)
    }

    /**
     * Unlike addition, removal always tells the input panel to drop the component, even when the
     * file was not in currentReferences.
     */
    override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
        // Ensure we remove the reference from the correct project
        if (chatSessionManager.project != referenceComponent.project) return
        // Ensure we remove the reference from the current references
        if (currentReferences.contains(referenceComponent.virtualFile)) {
            currentReferences.remove(referenceComponent.virtualFile)
        }
        // Remove reference to the chat input panel
        component.chatInputPanel.removeExplicitReference(referenceComponent)
    }

    /**
     * Cancels replies at the service first, then stops typing, marks each tracked reply cancelled
     * and disposes its handle.
     */
    fun stopActiveResponses() {
        conversationService.cancelReplies()

        // Iterates a copy because removeActiveResponse removes entries from the live map inside
        // this loop.
        activeCopilotResponses.toMap().forEach { (component, disposable) ->
            component.typeWriter.stop()
            component.setCancelled()
            disposable.safelyDispose()
            removeActiveResponse(component)
        }
    }

    private fun removeActiveResponse(copilotMessageComponent: CopilotMessageComponent) {
        if (activeCopilotResponses.containsKey(copilotMessageComponent)) {
            activeCopilotResponses.remove(copilotMessageComponent)
        }
    }

    /**
     * The caller's thread only builds and shows the query; the reply arrives later through the
     * callbacks set up below.
     */
    fun addUserMessage(
        content: String,
        followUp: ChatFollowUp? = null,
        references: List<VirtualFile>? = null
    ) {
        // The agent comes from a slug found in the message text; it stays null when no slug is
        // found or the lookup returns null.
        val query = ChatMessage(
            user = GitHubUser(session.user.name),
            type = ChatMessageType.QUERY,
            content = content,
            followUp = followUp,
            references = references?.map { it.toFileChatReference() } ?: listOf(),
            agent = RemoteAgent.slugFromInput(content)?.let { RemoteAgentService().getRemoteAgentBySlug(it) },
        )
        // The returned component is the placeholder for the reply, and every callback below writes
        // into it.
        val copilotMessageComponent = component.addUserMessage(query)
        // The conversation and each of its turns are kept in the project's store.
        val sessionManager = chatSessionManager as? ChatSessionManager
        // Persistence applies only when the manager is a ChatSessionManager; with any other
        // SessionManager both steps are skipped and persistence stays null.
        sessionManager?.persistSessionIfNew(session)
        val persistence = sessionManager?.persistenceService?.let { PersistenceProgressHandler(query, this, it) }

        val app = ApplicationManager.getApplication()
        app.executeOnPooledThread {
            // runBlocking holds the pooled thread until the launched coroutine, and so onReply,
            // returns.
            runBlocking {
                launch {
                    // Read and changed only inside invokeLater blocks, so the first progress event
                    // clears the placeholder text and records the turn id once.
                    var initialMessage = true
                    val conversationProgressHandler = conversationProgressHandler(
                        onError = { error ->
                            persistence?.onError(error)
                            copilotMessageComponent.typeWriter.addOnCompleteListener {
                                // This listener runs only after the typewriter finishes, so the
                                // error or filter text is set after any text already streamed.
                                unlockSession()
                                if (error.responseIsFiltered == true) {
                                    copilotMessageComponent.setFilter(error.message)
                                } else {
                                    copilotMessageComponent.setError(error.message)
                                }
                                copilotMessageComponent.forceRefreshTopPanel()
                            }
                            // Stop all copilot responses if the response is moderated
                            // otherwise render the error after the current typing is done
                            if (error.responseIsFiltered == true) {
                                // A filtered reply cancels every active reply, while any other
                                // error flushes pending text so the listener above can fire.
                                stopActiveResponses()
                            } else {
                                copilotMessageComponent.typeWriter.flush()
                            }
                            removeActiveResponse(copilotMessageComponent)
                        },
                        onProgress = { progress ->
                            persistence?.onProgress(progress)
                            app.invokeLater {
                                // If initial message, set id and clear content
                                if (initialMessage) {
                                    initialMessage = false
                                    copilotMessageComponent.chatMessage.content = ""
                                    copilotMessageComponent.chatMessage.turnId = progress.turnId
                                }
                                // A null reply chunk adds empty text, leaving the typewriter
                                // unchanged.
                                copilotMessageComponent.typeWriter.addText(progress.reply.orEmpty())
                            }
                        },
                        onComplete = { parse ->
                            persistence?.onComplete(parse)
                            copilotMessageComponent.typeWriter.addOnCompleteListener {
                                // Unlocking waits for the typewriter to drain rather than for the
                                // service to finish, so the session stays locked while text is
                                // still typing.
                                unlockSession()
                                parse.followUp?.let { followUps ->
                                    component.updateFollowUps(followUps.toChatFollowUps())
                                }
                                parse.skillResolutions?.let { skillResolutions ->
                                    copilotMessageComponent.setReferences(skillResolutions.toChatReferences())
                                }
                                // Removed here, after typing ends, so stopActiveResponses can
                                // still cancel a reply whose text is still being typed.
                                removeActiveResponse(copilotMessageComponent)
                                copilotMessageComponent.forceRefreshTopPanel()
                            }

                            // Flush any remaining text to the response
                            copilotMessageComponent.typeWriter.flush()
                        },
                        onUnauthorized = { unauthorized ->
                            val agent = query.agent ?: return@conversationProgressHandler
                            app.invokeLater {
                                // The card's retry action resends the original content and
                                // follow-up through UserMessageListener, starting a new message
                                // cycle; without an agent on the query, unauthorized events are
                                // ignored.
                                copilotMessageComponent.setCard(RemoteAgentAuthPanel(agent, unauthorized.verificationUri) {
                                    UserMessageListener.onUserMessage(content, session, followUp)
                                })
                            }
                        },
                        onBegin = { disposable ->
                            activeCopilotResponses[copilotMessageComponent] = disposable
                        }
                    )

                    // Start chat completion trigger with progress handler
                    conversationService.onReply(query, conversationProgressHandler)
                }
            }
        }
    }

    /**
     * The draft input text is kept on the session rather than on the controller.
     */
    fun getSessionInput(): String? = session.input

    fun updateInput(input: String?) {
        session.input = input
    }

    /**
     * Both lock methods hand the current session to the manager; within this class, only the reply
     * callbacks call unlock, and nothing calls lock.
     */
    override fun unlockSession() {
        chatSessionManager.unlockSession(session)
    }

    override fun lockSession() {
        chatSessionManager.lockSession(session)
    }
}
