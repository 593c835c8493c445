/*
 * Turns a query described through a QueryOptionBuilder into a message sent in an agent session.
 * query() builds a QueryOption, returns early without input, and then, on the injected coroutine
 * scope, updates the user's selected chat mode and agent-panel model, resolves a session id,
 * activates it and reports it. It then switches to the EDT, where sendQuery sends only through the
 * current controller of that session. ProgressHandler passes errors, completion and cancellation
 * to the caller's QueryCallback and ignores every other event.
 */
package com.github.cyvotia.api

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.UserSelectedChatModeService
import com.github.cyvotia.agent.conversation.AbstractCopilotAgentConversationProgressHandler
import com.github.cyvotia.agent.message.WelcomeMessageSetting
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.model.CompositeModelService
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.UserSelectedModelService
import com.github.cyvotia.model.toModelId
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CopilotChatServiceImpl(
    private val project: Project,
    private val coroutineScope: CoroutineScope
) : CopilotChatService {
    private val agentSessionManager = project.service<CopilotAgentSessionManager>()
    override fun query(dataContext: DataContext, options: QueryOptionBuilder.() -> Unit) {
        val queryOption = QueryOptionBuilder().apply(options).build()
        val chatMode = queryOption.chatMode
        // A query without input returns here, before anything is launched, so no session is
        // created or activated and the callback never fires.
        val queryMessage = queryOption.input ?: return
        val model = queryOption.model
        coroutineScope.launch {
            val selectedChatModeId = when (chatMode) {
                ChatModeEnum.Ask -> "Ask"
                ChatModeEnum.Agent -> "Agent"
            }
            // The enum is mapped to an id. If no mode in ChatModeService has that id, the user's
            // selected chat mode is left unchanged.
            project.service<ChatModeService>().chatModes.value.find { it.id == selectedChatModeId }?.let { selectedChatMode ->
                project.service<UserSelectedChatModeService>().setSelectedChatMode(selectedChatMode)
            }
            // A model string that getModel cannot resolve gives null. The current agent-panel
            // selection then stays in place and is used as the fallback below.
            val copilotModel = model?.let { getModel(it) }
            if (copilotModel != null) {
                // This changes the selection stored in UserSelectedModelService, not just the
                // model for this one query.
                project.service<UserSelectedModelService>().setSelectedModel(ModelScope.AgentPanel, copilotModel)
            }
            // An explicitly resolved model wins over the stored agent-panel model. If neither
            // exists, MODEL_ID is added with a null value.
            val selectedCopilotModelId = copilotModel?.toModelId()
                ?: project.service<UserSelectedModelService>().getSelectedModel(ModelScope.AgentPanel)?.toModelId()
            val sessionId = getOrCreateSession(queryOption)
            // Activation must come before sendQuery, because sendQuery only uses the current
            // session controller and drops the query when that controller belongs to another
            // session.
            agentSessionManager.activateSession(sessionId)
            // The receiver gets the id before the message is sent, including the id of a session
            // created just above.
            queryOption.sessionIdReceiver?.invoke(sessionId)
            val sessionDataContext = SimpleDataContext.builder()
                .setParent(dataContext)
                .add(CopilotAgentDataKeys.MODEL_ID, selectedCopilotModelId)
                .build()
            withContext(Dispatchers.EDT) {
                sendQuery(sessionId, queryMessage, sessionDataContext, queryOption)
            }
        }
    }

    /**
     * Maps the SessionIdOption to a session id, which query() then activates. Only NewSession
     * applies the welcome-message configuration.
     */
    private suspend fun getOrCreateSession(
        queryOption: QueryOption
    ): String {
        // Applied only to newly created sessions
        val configure: CopilotAgentSession.() -> Unit = {
            when (queryOption.welcomeMessageOption) {
                is WelcomeMessageOption.Show -> {
                    WelcomeMessageSetting.Default
                }

                is WelcomeMessageOption.Hide -> {
                    WelcomeMessageSetting.None
                }
            }.let {
                welcomeMessageSetting = it
            }
        }
        return when (val sessionOption = queryOption.sessionIdOption) {
            is SessionIdOption.NewSession -> {
                agentSessionManager.createSession(configure).id
            }

            is SessionIdOption.CurrentSession -> {
                // When there is no last active session, the fallback creates a session without the
                // configure block, so the welcome option is not applied there.
                agentSessionManager.getLastActiveSession()?.id
                    ?: agentSessionManager.createSession().id
            }

            is SessionIdOption.ExistingSession -> sessionOption.sessionId
        }
    }

    /**
     * Sends the query in the now active session, with the query's context files, and hands the
     * session's progress to the query's callback.
     */
    private fun sendQuery(sessionId: String, queryMessage: String, dataContext: DataContext, queryOption: QueryOption) {
        // If the current controller's session is not the one just activated, the query is dropped
        // silently and no callback is invoked.
        val controller = agentSessionManager.currentSessionController.takeIf { it.session.id == sessionId } ?: return
        val queryDataContext = SimpleDataContext.builder()
            .setParent(dataContext)
            .add(CopilotAgentDataKeys.CONTEXT_FILES, queryOption.contextFiles)
            .build()
        // Context files go into a child data context, layered over the one that carries MODEL_ID
        // and the caller's original context.
        controller.sendMessage(queryMessage, queryDataContext, ProgressHandler(queryOption.callback))
    }

    private fun getModel(model: String): CopilotModel? {
        // The model string is split into a model name and a provider name. CompositeModelService,
        // looked up at application level, returns the matching CopilotModel or null.
        val (modelName, modelProviderName) = ChatMode.parseModel(model)
        return application.service<CompositeModelService>().getModel(
            modelName,
            modelProviderName
        )
    }

    /**
     * Adapts the conversation progress events to QueryCallback. Only errors, completion and
     * cancellation are forwarded; begin, progress, unauthorized and the sync events are no-ops.
     */
    private class ProgressHandler(
        private val callback: QueryCallback
    ) : AbstractCopilotAgentConversationProgressHandler() {
        override fun onBegin() {
        }

        override fun onError(error: ConversationError) {
            callback.onError(
                error = error.message,
                errorCode = error.code?.toInt(),
                reason = error.reason,
                modelName = error.modelName,
                modelProviderName = error.modelProviderName
            )
        }

        override fun onProgress(progress: ConversationProgressValue) {
        }

        override fun onComplete(complete: ConversationProgressValue) {
            callback.onComplete()
        }

        override fun onUnauthorized(unauthorized: Unauthorized) {
        }

        override fun onSyncConversationId(conversationId: String) {
        }

        override fun onSyncModelInformation(
            modelName: String?,
            modelProviderName: String?,
            modelBillingMultiplier: String?
        ) {
        }

        override fun onCancel() {
            callback.onCancel()
        }
    }
}
