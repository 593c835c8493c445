package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.component.ChatSessionComponent
import com.github.cyvotia.chat.session.component.ChatSessionTransitionalComponent
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.vfs.VirtualFile

/**
 * Controller for a ChatSession
 * Manages the UI component for session
 */
class ChatSessionController(
  override val chatSessionManager: SessionManager,
  val persistenceService: ChatSessionPersistenceService,
  override val session: ChatSession,
  private val remoteAgentService: RemoteAgentService,
  private val copilotModelService: CopilotModelService,
  private val log: Logger = GitHubLogger(ChatSessionController::class.java)
) : SessionController() {

  /**
   * Handle constructor initialization.
   */
  init {
    // add this as the controller for this session
    session.controller = this
  }

  /**
   * List of all current references that still exist in this input.
   */
  val currentReferences: MutableSet<VirtualFile> = mutableSetOf()

  /**
   * Chat session component.
   */
  val component = ChatSessionTransitionalComponent(ChatSessionComponent(this, remoteAgentService, copilotModelService))

  /**
   * Marks the session as unlocked at the parent tab level.
   */
  override fun unlockSession() = this.chatSessionManager.unlockSession(session)

  /**
   * Marks the session as locked at the parent tab level.
   */
  override fun lockSession() = this.chatSessionManager.lockSession(session)

  /**
   * Whether the given session is unlocked.
   */
  override fun isUnlocked(chatSession: ChatSession) = chatSessionManager.isUnlocked(chatSession)

  /**
   * Reset session state.
   */
  fun reset() {
    // input area
    updateInput("")
    // Both the stored input and the visible text area are cleared. Going through updateInput
    // also clears the persisted input.
    component.chatSessionComponent.chatInputPanel.textInputArea.text = ""

    // references
    currentReferences.removeAll { true }
    // chat input panel
    component.chatSessionComponent.chatInputPanel.removeAllReferences()
  }

  /**
   * Session input.
   */
  override fun getSessionInput() = session.input

  /**
   * Update the input.
   */
  override fun updateInput(input: String?) {
    // Identical values skip the persistence write. Null and an empty string count as different, so
    // going from one to the other still writes.
    if (session.input != input) {
      // Persisting first means that if this call throws, session.input keeps its old value and the
      // next identical update retries the write.
      persistenceService.updateInput(session.id, input)
      session.input = input
    }
  }
}
