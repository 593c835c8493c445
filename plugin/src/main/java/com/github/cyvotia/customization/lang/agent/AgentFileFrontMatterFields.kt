/*
 * Declares the front-matter keys an agent file may use, each as an AgentFileFrontMatterField whose
 * name is the YAML key and whose description is help text. The nested Handoffs object holds the
 * keys of each handoffs list entry. The annotator compares top-level keys against the MODEL, TOOLS
 * and HANDOFFS names, and handoff entry keys against Handoffs.AGENT.
 */
package com.github.cyvotia.customization.lang.agent

object AgentFileFrontMatterFields {
    @JvmStatic
    val DESCRIPTION = AgentFileFrontMatterField(
        "description",
        "A brief description of the custom agent, shown as placeholder text in the chat input field."
    )
    @JvmStatic
    val NAME = AgentFileFrontMatterField(
        "name",
        "The name of the custom agent. If not specified, the file name is used."
    )
    @JvmStatic
    val ARGUMENT_HINT = AgentFileFrontMatterField(
        "argument-hint",
        "Optional hint text shown in the chat input field to guide users on how to interact with the custom agent."
    )
    @JvmStatic
    val TOOLS = AgentFileFrontMatterField(
        "tools",
        "A list of tool or tool set names that are available for this custom agent. Can include built-in tools, tool sets, MCP tools, or tools contributed by extensions. To include all tools of an MCP server, use the <server name>/* format. Learn more about tools in chat."
    )
    /**
     * The annotator rejects a value, after quote trimming, whose parsed name and provider match no
     * known model.
     */
    @JvmStatic
    val MODEL = AgentFileFrontMatterField(
        "model",
        "The AI model to use when running the prompt. If not specified, the currently selected model in model picker is used."
    )
    @JvmStatic
    val INFER = AgentFileFrontMatterField(
        "infer",
        "Optional boolean flag to enable use of the custom agent as a subagent (default is true)."
    )
    @JvmStatic
    val TARGET = AgentFileFrontMatterField(
        "target",
        "The target environment or context for the custom agent (vscode or github-copilot)."
    )
    @JvmStatic
    val MCP_SERVERS = AgentFileFrontMatterField(
        "mcp-servers",
        "Optional list of Model Context Protocol (MCP) server config json to use with custom agents in GitHub Copilot (target: github-copilot)."
    )
    @JvmStatic
    val HANDOFFS = AgentFileFrontMatterField(
        "handoffs",
        "Optional list of suggested next actions or prompts to transition between custom agents. Handoff buttons appear as interactive suggestions after a chat response completes."
    )

    /**
     * Keys inside each handoffs entry. Only the value under Handoffs.AGENT is checked by the
     * annotator, against chat mode names.
     */
    @Suppress("ConstPropertyName")
    object Handoffs {
        // LABEL, AGENT and PROMPT pass false for optional, marking them required, while SEND alone
        // keeps the default.
        @JvmStatic
        val LABEL = AgentFileFrontMatterField(
            "label",
            "The display text shown on the handoff button.",
            false
        )
        @JvmStatic
        val AGENT = AgentFileFrontMatterField(
            "agent",
            "The target agent identifier to switch to.",
            false
        )
        @JvmStatic
        val PROMPT = AgentFileFrontMatterField(
            "prompt",
            "The prompt text to send to the target agent.",
            false
        )
        @JvmStatic
        val SEND = AgentFileFrontMatterField(
            "send",
            "Optional boolean flag to auto-submit the prompt (default is false)."
        )
    }
}
