/*
 * Reports errors in agent file front matter for model, tool and handoff agent names that match no
 * known entry. The base annotator passes each top-level key and pair to
 * annotateFrontMatterTopLevelProperty, which sends the value to the checker for that field. Known
 * models and tools come from values built through cacheForDuration. Handoff agents are read from
 * the project's ChatModeService. Error ranges are shifted right by the caller's offset.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.customization.lang.CustomizationFileFrontMatterAnnotator
import com.github.cyvotia.customization.lang.visitYAMLTopLevelKeyPairs
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.getVirtualFile
import com.github.cyvotia.util.cacheForDuration
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.components.service
import com.intellij.psi.PsiElement
import com.intellij.util.application
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLValue
import kotlin.time.Duration.Companion.minutes

class AgentFileFrontMatterAnnotator : CustomizationFileFrontMatterAnnotator() {
    /**
     * Known models are stored in parsed form, so isModelNameValid compares the same name and
     * provider split that it applies to the user's input.
     */
    private val modelNameList by cacheForDuration(1.minutes) {
        AgentModelCompletionProvider.getAllModelNames().map { ChatMode.parseModel(it) }
    }

    /**
     * Built-in tool names are kept unchanged, and each MCP tool is named server, slash, tool:
     * server fs with tool read gives fs/read. Lookups use the exact string.
     */
    private val toolSet by cacheForDuration(1.minutes) {
        val builtinTools = ConversationToolStoreService.getInstance().builtInTools.map { it.name }
        val mcpTools = application.service<MCPToolsService>().mcpTools.value.flatMap { serverWithTools ->
            serverWithTools.tools.map { "${serverWithTools.name}/${it.name}" } + "${serverWithTools.name}/*"
        }
        (builtinTools + mcpTools).toSet()
    }

    override fun isApplicable(element: PsiElement): Boolean {
        val virtualFile = element.getVirtualFile() ?: return false

        return virtualFile.isAgentFile()
    }

    override fun annotateFrontMatterTopLevelProperty(
        key: String,
        pair: YAMLKeyValue,
        offset: Int,
        holder: AnnotationHolder
    ) {
        // Keys must equal the field names exactly. Any other key, or a pair with no value,
        // produces no annotation.
        when (key) {
            AgentFileFrontMatterFields.MODEL.name -> pair.value?.let { annotateModel(it, offset, holder) }
            AgentFileFrontMatterFields.TOOLS.name -> pair.value?.let { annotateTools(it, offset, holder) }
            AgentFileFrontMatterFields.HANDOFFS.name -> pair.value?.let { annotateHandoffs(it, offset, holder) }
        }
    }

    private fun annotateModel(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        // Quote characters of either kind are stripped from both ends, so "x" and 'x' are both
        // checked as x.
        val modelName = element.text.trim('"', '\'')
        if (isModelNameValid(modelName)) {
            return
        }

        holder.newAnnotation(HighlightSeverity.ERROR, "Unknown model: '$modelName'.")
            .range(element.textRange.shiftRight(offset))
            .create()
    }

    private fun isModelNameValid(modelName: String): Boolean {
        // A model is valid only if both its parsed name and its provider equal those of some known
        // model. A matching name alone is not enough.
        val (inputName, inputProvider) = ChatMode.parseModel(modelName)
        return modelNameList.any { (knownName, knownProvider) ->
            inputName == knownName && inputProvider == knownProvider
        }
    }

    private fun annotateTools(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        // Only a YAML sequence is checked. A scalar or mapping under tools gets no annotation.
        val sequence = element as? YAMLSequence ?: return

        for (toolElement in sequence.items) {
            val toolName = toolElement.value?.text.orEmpty().trim('"', '\'')
            // Each unknown item gets its own error at its own range.
            if (!toolSet.contains(toolName)) {
                holder.newAnnotation(HighlightSeverity.ERROR, "Unknown tool: '$toolName'.")
                    .range((toolElement.value ?: toolElement).textRange.shiftRight(offset))
                    .create()
            }
        }
    }

    private fun annotateHandoffs(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        element.visitYAMLTopLevelKeyPairs { key, pair ->
            when (key) {
                AgentFileFrontMatterFields.Handoffs.AGENT.name -> pair.value?.let { annotateHandoffsAgentName(it, offset, holder) }
            }
        }
    }

    private fun annotateHandoffsAgentName(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        val project = element.project
        val agentName = element.text.trim('"', '\'')
        // The chat modes are read on every call, so valid agents follow the project's current chat
        // modes.
        val availableAgents = project.service<ChatModeService>().chatModes.value

        if (availableAgents.any { it.name == agentName }) {
            return
        }

        // The message lists every available agent name, separated by commas.
        holder.newAnnotation(HighlightSeverity.ERROR, "Unknown agent: '$agentName'. Available agents: ${availableAgents.joinToString(", ") { it.name }}")
            .range(element.textRange.shiftRight(offset))
            .create()
    }
}
