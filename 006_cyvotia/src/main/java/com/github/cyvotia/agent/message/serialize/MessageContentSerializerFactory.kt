/*
 * Picks the serializer that persists a chat message's content. getSerializer first sends any
 * transient content to IllegalMessageContentSerializer. It then dispatches on the concrete
 * MessageContent type. Diff, ToolConfirmation, ContinueConfirmation and LoadingIndicator also map
 * to IllegalMessageContentSerializer. allSerializers holds the same eighteen typed serializer
 * objects that getSerializer can return for persistable variants.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Factory for creating appropriate serializers for different message types.
 */
object MessageContentSerializerFactory {
    /**
     * Gets all available serializers.
     */
    val allSerializers = listOf<TypedMessageContentSerializer<out MessageContent>>(
        HideMessageContentSerializer,
        MarkdownMessageContentSerializer,
        FileLinkButtonMessageContentSerializer,
        HtmlMessageContentSerializer,
        StepsMessageContentSerializer,
        ReferencesMessageContentSerializer,
        UserMessageContextMessageContentSerializer,
        ShareFeedbackMessageContentSerializer,
        AgentRoundMessageContentSerializer,
        CancelledMessageContentSerializer,
        ErrorMessageContentSerializer,
        FilterMessageContentSerializer,
        NotificationMessageContentSerializer,
        WorkingSetMessageContentSerializer,
        ElicitationRequestMessageContentSerializer,
        CodingAgentMessageContentSerializer,
        SubTurnMessageContentSerializer,
        ThinkingMessageContentSerializer,
    )

    /**
     * Gets the appropriate serializer for the given message.
     */
    fun getSerializer(content: MessageContent): MessageContentSerializer {
        // This check runs before the type dispatch, so a transient instance of a type such as
        // Markdown gets IllegalMessageContentSerializer rather than its typed serializer.
        if (content.isTransient()) {
            return IllegalMessageContentSerializer
        }
        // The when is an expression with no else branch, so the compiler requires every
        // MessageContent subtype to be listed, and a new variant will not compile until it is
        // mapped here.
        return when(content) {
            is MessageContent.Hide -> HideMessageContentSerializer
            is MessageContent.Markdown -> MarkdownMessageContentSerializer
            is MessageContent.FileLinkButton -> FileLinkButtonMessageContentSerializer
            is MessageContent.Html -> HtmlMessageContentSerializer
            is MessageContent.Steps -> StepsMessageContentSerializer
            is MessageContent.Diff -> IllegalMessageContentSerializer
            is MessageContent.References -> ReferencesMessageContentSerializer
            is MessageContent.UserMessageContext -> UserMessageContextMessageContentSerializer
            // ShareFeedback, and Cancelled below, are matched by value without "is" because they
            // are singleton objects rather than classes with instances.
            MessageContent.ShareFeedback -> ShareFeedbackMessageContentSerializer
            is MessageContent.AgentRound -> AgentRoundMessageContentSerializer
            MessageContent.Cancelled -> CancelledMessageContentSerializer
            is MessageContent.Error -> ErrorMessageContentSerializer
            is MessageContent.Filter -> FilterMessageContentSerializer
            is MessageContent.Notification -> NotificationMessageContentSerializer
            is MessageContent.ToolConfirmation -> IllegalMessageContentSerializer
            is MessageContent.ElicitationRequest -> ElicitationRequestMessageContentSerializer
            is MessageContent.CodingAgentMessage -> CodingAgentMessageContentSerializer
            is MessageContent.Thinking -> ThinkingMessageContentSerializer
            is MessageContent.WorkingSet -> WorkingSetMessageContentSerializer
            is MessageContent.ContinueConfirmation -> IllegalMessageContentSerializer
            is MessageContent.SubTurn -> SubTurnMessageContentSerializer
            is MessageContent.LoadingIndicator -> IllegalMessageContentSerializer
        }
    }
}
