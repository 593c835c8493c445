package com.github.cyvotia.template

/**
 * Represents the different scopes where prompt templates can be used.
 *
 * Each scope identifies a specific UI context (chat panel, agent panel, edits panel, inline)
 * where prompt templates are made available to the user.
 *
 * @property templateName The kebab-case name of the scope.
 */
enum class PromptTemplateScope(
    val templateName: String,
) {
    /**
     * Chat/Ask panel — the main conversational AI interface where users can ask questions
     * and interact with Copilot for explanations, brainstorming, and code discussions.
     */
    ChatPanel("chat-panel"),

    /**
     * Agent panel — the autonomous coding agent interface where Copilot can plan and
     * execute multi-step coding tasks with tool access.
     */
    AgentPanel("agent-panel"),

    /**
     * Edits panel — the multi-file editing interface for making coordinated changes
     * across multiple files in the workspace.
     */
    EditsPanel("edits-panel"),

    /**
     * Editor panel — the single-file agent interface for editing a single file in the workspace.
     */
    Editor("editor"),

    /**
     * Inline chat — the in-editor chat prompt
     */
    Inline("inline"),

    /**
     * Inline agent — In-editor agent that can answer questions and edit the active file.
     */
    InlineAgent("inline-agent"),
}
