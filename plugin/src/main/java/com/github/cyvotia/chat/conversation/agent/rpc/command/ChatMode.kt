/*
 * A chat mode as the agent lists it: the built-in Ask, Edit and Agent modes and the custom agents
 * defined in agent files, with an optional model and hand-offs to other modes.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

data class ChatMode(
    val id: String,
    val name: String,
    val kind: String? = null,
    val builtIn: Boolean = false,
    val description: String? = null,
    val model: String? = null,
    val handOffs: List<HandOff>? = null,
    val customChatAgents: CustomChatAgents? = null,
    /** The URI of the agent file that defines a custom agent. */
    val uri: String? = null,
) {
    /** What a custom agent's definition names besides its prompt: the [tools] it may use. */
    data class CustomChatAgents(val tools: List<String>? = null)

    /** A button offered after a turn in this mode: switch to [agent] (a mode name), fill in [prompt], and [send] it at once if set. */
    data class HandOff(
        val label: String = "",
        val agent: String = "",
        val prompt: String = "",
        val send: Boolean = false,
    )

    @get:JvmName("builtInFlag")
    val isBuiltIn: Boolean get() = builtIn

    @get:JvmName("agentKind")
    val isAgentKind: Boolean get() = kind.equals(AGENT, ignoreCase = true)

    @get:JvmName("askKind")
    val isAskKind: Boolean get() = kind.equals(ASK, ignoreCase = true)

    @get:JvmName("editKind")
    val isEditKind: Boolean get() = kind.equals(EDIT, ignoreCase = true)

    @get:JvmName("inlineAgentKind")
    val isInlineAgentKind: Boolean get() = kind.equals(INLINE_AGENT, ignoreCase = true)

    fun isAgentKind(): Boolean = isAgentKind
    fun isAskKind(): Boolean = isAskKind
    fun isEditKind(): Boolean = isEditKind
    fun isInlineAgentKind(): Boolean = isInlineAgentKind

    /** A custom agent: an agent-kind mode that is not one of the built-in modes. */
    fun isCustomAgent(): Boolean = !builtIn

    companion object {
        const val ASK = "Ask"
        const val EDIT = "Edit"
        const val AGENT = "Agent"
        const val INLINE_AGENT = "InlineAgent"

        /**
         * Splits a mode's model text `Name (Provider)` into name and provider; a text without a
         * provider gives an empty provider, a blank text an empty name.
         */
        @JvmStatic
        fun parseModel(model: String): Pair<String, String> {
            val text = model.trim()
            val open = text.lastIndexOf('(')
            if (open > 0 && text.endsWith(")")) {
                return text.substring(0, open).trim() to text.substring(open + 1, text.length - 1).trim()
            }
            return text to ""
        }
    }
}
