/*
 * Defines the closed set of content kinds a chat message can carry. Plain variants are data
 * classes or objects holding fixed values. Observable variants extend
 * PropertyChangeAwareMessageContent and store their changing fields through delegateObservable.
 * Each of them offers add...ChangeListener methods that register a typed listener under a
 * property-name string and then call processEventQueue with that same string. In every such method
 * the string matches the Kotlin property's name, so renaming a property means updating its strings
 * as well.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import java.util.UUID
import javax.swing.JPanel
import kotlin.reflect.typeOf

/**
 * Defaults to false. Diff, ToolConfirmation, ContinueConfirmation and LoadingIndicator always
 * return true. ElicitationRequest returns true only until it is submitted, and Hide forwards the
 * value of the content it wraps.
 */
sealed interface MessageContent {
    val isTransient: Boolean get() = false

    class Markdown(
        data: MarkdownData
    ) : PropertyChangeAwareMessageContent() {
        var data: MarkdownData by delegateObservable(data)

        constructor(text: String, annotations: List<ChatAnnotation> = listOf())
                : this(MarkdownData(text, annotations))

        /**
         * The listener is registered before processEventQueue runs for "data", so it is already in
         * place when that queue is processed. The other add methods in this file use the same
         * order.
         */
        fun addDataChangeListener(listener: (old: MarkdownData, new: MarkdownData) -> Unit) {
            addPropertyChangeListener("data", typeOf<MarkdownData>(), listener)
            processEventQueue("data")
        }
    }

    /**
     * The supplier is stored instead of a string, so the markup is produced each time it is
     * invoked. Data class equality compares the lambda by reference.
     */
    data class Html(val htmlSupplier: () -> String) : MessageContent

    data class FileLinkButton(
        val basename: String,
        val uri: String
    ) : MessageContent

    class AgentRound(
        agentRound: com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
    ) : PropertyChangeAwareMessageContent() {
        /**
         * The type is fully qualified because the simple name AgentRound here would resolve to
         * this enclosing class.
         */
        var agentRound: com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound by delegateObservable(agentRound)

        fun addAgentRoundChangeListener(listener: (old: com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound, new: com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound) -> Unit) {
            addPropertyChangeListener(
                "agentRound",
                typeOf<com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound>(),
                listener
            )
            processEventQueue("agentRound")
        }
    }

    class Steps(
        steps: List<Step>,
        collapsed: Boolean = true
    ) : PropertyChangeAwareMessageContent() {
        var steps: List<Step> by delegateObservable(steps)
        /**
         * Starts as true unless the caller passes false.
         */
        var collapsed: Boolean by delegateObservable(collapsed)

        fun addStepsChangeListener(listener: (old: List<Step>, new: List<Step>) -> Unit) {
            addPropertyChangeListener("steps", typeOf<List<Step>>(), listener)
            processEventQueue("steps")
        }

        fun addCollapsedChangeListener(listener: (old: Boolean, new: Boolean) -> Unit) {
            addPropertyChangeListener("collapsed", typeOf<Boolean>(), listener)
            processEventQueue("collapsed")
        }
    }

    class References(
        references: List<ChatReference>
    ) : PropertyChangeAwareMessageContent() {
        var references: List<ChatReference> by delegateObservable(references)

        fun addReferencesChangeListener(listener: (old: List<ChatReference>, new: List<ChatReference>) -> Unit) {
            addPropertyChangeListener("references", typeOf<List<ChatReference>>(), listener)
            processEventQueue("references")
        }
    }

    /**
     * Holds a live Swing panel. Equality and hashing therefore depend on the panel's identity,
     * since JPanel does not override equals.
     */
    data class Diff(
        val diffComponent: JPanel
    ) : MessageContent {
        override val isTransient get() = true
    }

    /**
     * files is a var inside a data class, so reassigning it changes this object's equals and
     * hashCode.
     */
    data class WorkingSet(
        var files: List<WorkingSetData>
    ) : MessageContent

    data class Filter(val message: String) : MessageContent

    data class UserMessageContext(
        val references: List<ChatReference>,
        val currentFileUri: String? = null
    ) : MessageContent

    data class Error(
        val message: String,
        val code: Int?,
        val reason: String?,
        val modelName: String?,
        val modelProviderName: String?,
    ) : MessageContent

    /**
     * Each construction without an explicit id draws a fresh random UUID. Two notifications with
     * the same severity and message are therefore unequal.
     */
    data class Notification(
        val severity: String,
        val message: String,
        val id: String = UUID.randomUUID().toString()
    ) : MessageContent

    data object Cancelled : MessageContent {
        /**
         * Looked up from the bundle on every access rather than cached.
         */
        val message: String get() = CopilotBundle["copilot.chat.message.cancelled.text"]
    }

    data object ShareFeedback : MessageContent

    /**
     * submitted is mutable and part of the data class, so setting it changes equality and hash
     * code.
     */
    data class ToolConfirmation(
        val request: ToolConfirmationRequest,
        var submitted: Boolean = false
    ) : MessageContent {
        override val isTransient get() = true
    }

    data class ContinueConfirmation(
        val messageParts: List<MessagePart>,
        var submitted: Boolean = false
    ) : MessageContent {
        override val isTransient get() = true

        companion object {
            /**
             * Produces a confirmation with exactly one Text part.
             */
            fun withMessage(message: String): ContinueConfirmation {
                return ContinueConfirmation(listOf(MessagePart.Text(message)))
            }

            /**
             * Applies the builder to a new MessageBuilder and keeps its parts in call order. For
             * example, build { text("Open "); actionLink("settings", OpenSettingsCopilotChat) }
             * yields [Text("Open "), ActionLink("settings", OpenSettingsCopilotChat)].
             */
            fun build(builder: MessageBuilder.() -> Unit): ContinueConfirmation {
                return ContinueConfirmation(MessageBuilder().apply(builder).parts)
            }
        }
    }

    sealed class MessagePart {
        data class Text(val text: String) : MessagePart()

        data class ActionLink(
            val text: String,
            val action: ActionLinkType
        ) : MessagePart()
    }

    class MessageBuilder {
        /**
         * Parts are appended in the order text and actionLink are called. The internal modifier
         * keeps the list visible only within this module.
         */
        internal val parts = mutableListOf<MessagePart>()

        fun text(text: String) {
            parts.add(MessagePart.Text(text))
        }

        fun actionLink(text: String, action: ActionLinkType) {
            parts.add(MessagePart.ActionLink(text, action))
        }
    }

    enum class ActionLinkType {
        OpenSettingsCopilotChat
    }

    /**
     * submittedData is a plain var and fires no change events. Only isSubmitted is observable.
     */
    class ElicitationRequest(
        val request: MCPElicitationRequest,
        var submittedData: Map<String, Any?>? = null,
        isSubmitted: Boolean = false
    ) : PropertyChangeAwareMessageContent() {
        var isSubmitted: Boolean by delegateObservable(isSubmitted)

        /**
         * Recomputed on each read, so the content stops being transient as soon as isSubmitted
         * becomes true.
         */
        override val isTransient: Boolean get() = !isSubmitted

        fun addIsSubmittedChangeListener(listener: (old: Boolean, new: Boolean) -> Unit) {
            addPropertyChangeListener("isSubmitted", typeOf<Boolean>(), listener)
            processEventQueue("isSubmitted")
        }
    }

    class SubTurn(val turnId: String, val parentTurnId: String, val contents: Graph<MessageContent> = Graph()) :
        PropertyChangeAwareMessageContent() {

        /**
         * contents is a val that is mutated in place, so no delegated setter runs when it changes.
         * Callers must invoke this after changing the graph so that contents listeners hear about
         * it. The same object is passed as both old and new value.
         */
        fun notifyContentsChanged() {
            // Fire a property change event to notify about content changes
            // Use the same value for oldValue and newValue since we're notifying about internal changes
            firePropertyChange("contents", contents, contents)
        }


        fun addContentsChangeListener(listener: (old: Graph<MessageContent>, new: Graph<MessageContent>) -> Unit) {
            addPropertyChangeListener("contents", typeOf<Graph<MessageContent>>(), listener)
            processEventQueue("contents")
        }
    }

    class CodingAgentMessage(val request: CodingAgentMessageRequest) : MessageContent

    /**
     * id is a plain var and fires no events. Only content is taken from the constructor;
     * isComplete starts false and title starts as DEFAULT_TITLE.
     */
    class Thinking(var id: String, content: String) : PropertyChangeAwareMessageContent() {
        var content: String by delegateObservable(content)
        var isComplete: Boolean by delegateObservable(false)
        var title: String by delegateObservable(DEFAULT_TITLE)

        fun addContentChangeListener(listener: (old: String, new: String) -> Unit) {
            addPropertyChangeListener("content", typeOf<String>(), listener)
            processEventQueue("content")
        }

        fun addIsCompleteChangeListener(listener: (old: Boolean, new: Boolean) -> Unit) {
            addPropertyChangeListener("isComplete", typeOf<Boolean>(), listener)
            processEventQueue("isComplete")
        }

        fun addTitleChangeListener(listener: (old: String, new: String) -> Unit) {
            addPropertyChangeListener("title", typeOf<String>(), listener)
            processEventQueue("title")
        }

        companion object {
            const val DEFAULT_TITLE: String = "Thinking"
        }
    }

    class LoadingIndicator(
        state: LoadingIndicatorState
    ) : PropertyChangeAwareMessageContent() {
        var state: LoadingIndicatorState by delegateObservable(state)

        override val isTransient: Boolean get() = true

        fun addStateChangeListener(listener: (oldState: LoadingIndicatorState, newState: LoadingIndicatorState) -> Unit) {
            addPropertyChangeListener("state", typeOf<LoadingIndicatorState>(), listener)
            processEventQueue("state")
        }
    }

    /**
     * Wraps another content item and forwards its transience, re-reading it on every access.
     * Hiding an unsubmitted ElicitationRequest therefore reports true, then false once that
     * request is submitted.
     */
    data class Hide(val content: MessageContent) : MessageContent {
        override val isTransient get() = content.isTransient
    }
}
