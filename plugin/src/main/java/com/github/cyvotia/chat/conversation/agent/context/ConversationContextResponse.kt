package com.github.cyvotia.chat.conversation.agent.context

/**
 * What a conversation skill answers to the agent's context request (open files, recent files, test
 * failures, ...); each skill's response is a data class serialized to JSON as it is.
 */
interface ConversationContextResponse
