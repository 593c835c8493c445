/*
 * Picks the serializer used to persist a message content value, and keeps a registry of every
 * concrete serializer. getSerializer checks transience first, then runs an exhaustive when over
 * the content variants. Variants that are never persisted (Diff, ToolConfirmation,
 * LoadingIndicator, ContinueConfirmation) map to IllegalMessageContentSerializer. allSerializers
 * lists the concrete serializers separately, so a new variant with its own serializer must be
 * added both to the when and to that list.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

object MessageContentSerializerFactory {
    fun getSerializer(content: MessageContent): MessageContentSerializer {
        // The transience check runs before the type match, so even a variant with its own
        // serializer, such as a transient Markdown, is routed to IllegalMessageContentSerializer.
        if (content.isTransient) return IllegalMessageContentSerializer
        return when (content) {
            is MessageContent.Hide -> HideMessageContentSerializer
            is MessageContent.Markdown -> MarkdownMessageContentSerializer
            is MessageContent.FileLinkButton -> FileLinkButtonMessageContentSerializer
            is MessageContent.Html -> HtmlMessageContentSerializer
            is MessageContent.Steps -> StepsMessageContentSerializer
            is MessageContent.Diff -> IllegalMessageContentSerializer // not applicable
            is MessageContent.References -> ReferencesMessageContentSerializer
            is MessageContent.UserMessageContext -> UserMessageContextMessageContentSerializer
            // ShareFeedback and Cancelled are matched by equality rather than with is, so each is
            // a single instance, not a class of values.
            MessageContent.ShareFeedback -> ShareFeedbackMessageContentSerializer
            is MessageContent.AgentRound -> AgentRoundMessageContentSerializer
            MessageContent.Cancelled -> CancelledMessageContentSerializer
            is MessageContent.Error -> ErrorMessageContentSerializer
            is MessageContent.Filter -> FilterMessageContentSerializer
            is MessageContent.ToolConfirmation -> IllegalMessageContentSerializer // not applicable
            is MessageContent.ElicitationRequest -> ElicitationRequestMessageContentSerializer
            is MessageContent.CodingAgentMessage -> CodingAgentMessageContentSerializer
            is MessageContent.LoadingIndicator -> IllegalMessageContentSerializer
            is MessageContent.WorkingSet -> WorkingSetMessageContentSerializer
            is MessageContent.ContinueConfirmation -> IllegalMessageContentSerializer // not applicable
            is MessageContent.SubTurn -> SubTurnMessageContentSerializer
        }
    }

    /**
     * Holds one entry per persistable variant, sixteen in all, and leaves out
     * IllegalMessageContentSerializer, so anything walking this list only sees serializers that
     * can actually write content.
     */
    val allSerializers: List<TypedMessageContentSerializer<out MessageContent>> = run {
        listOf(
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
            WorkingSetMessageContentSerializer,
            ElicitationRequestMessageContentSerializer,
            CodingAgentMessageContentSerializer,
            SubTurnMessageContentSerializer
        )
    }
}
