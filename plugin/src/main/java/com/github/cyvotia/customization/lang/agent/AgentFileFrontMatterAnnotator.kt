/*
 * Flags errors in the YAML front matter of agent files. It reports an unknown model, an unknown
 * tool in the tools list, a handoffs value that is not a sequence, or a handoff agent name that
 * matches no chat mode other than the built-in edit mode. The base class hook passes each
 * top-level key and pair, and a when dispatches on the key to one checker per field. Each checker
 * adds the offset to the element's range before creating the annotation. Known models and tools
 * come from two cacheForDuration delegates with a one-minute duration, while agent names are read
 * from the project's ChatModeService on every check.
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
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLValue

class AgentFileFrontMatterAnnotator :
    CustomizationFileFrontMatterAnnotator() {
    /**
     * Known models, each already run through ChatMode.parseModel, so isModelNameValid can compare
     * both parsed components against the same parse of the input.
     */
    private val modelNameList by cacheForDuration(1.minutes) {
        AgentModelCompletionProvider.getAllModelNames().map { ChatMode.parseModel(it) }
    }

    // Built-in tool names plus MCP tools in the "<server>/<tool>" form
    private val toolSet by cacheForDuration(1.minutes) {
        (ConversationToolStoreService.getInstance().getBuiltInTools().map { it.name } +
                application.service<MCPToolsService>().mcpTools.value.flatMap { serverWithTools ->
                    serverWithTools.tools.map { "${serverWithTools.name}/${it.name}" } + "${serverWithTools.name}/*"
                }).toSet()
    }

    /**
     * Returns false when the element has no backing virtual file, so only elements in files that
     * isAgentFile accepts are annotated.
     */
    override fun isApplicable(element: PsiElement): Boolean {
        val virtualFile = element.getVirtualFile() ?: return false
        return virtualFile.isAgentFile()
    }

    override fun annotateFrontMatterTopLevelProperty(
        key: String,
        pair: YAMLKeyValue,
        offset: Int,
        holder: AnnotationHolder,
    ) {
        // Keys other than model, tools and handoffs are not checked here, and a key with no value
        // produces no annotation.
        when (key) {
            AgentFileFrontMatterFields.MODEL.name -> pair.value?.let { annotateModel(it, offset, holder) }
            AgentFileFrontMatterFields.TOOLS.name -> pair.value?.let { annotateTools(it, offset, holder) }
            AgentFileFrontMatterFields.HANDOFFS.name -> pair.value?.let { annotateHandoffs(it, offset, holder) }
        }
    }

    private fun annotateModel(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        // trim strips any run of single or double quotes from both ends, so 'm', "m" and even 'm"
        // all become m before lookup.
        val modelName = element.text.trim('"', '\'')
        if (!isModelNameValid(modelName)) {
            holder.newAnnotation(HighlightSeverity.ERROR, "Unknown model: '$modelName'.")
                .range(element.textRange.shiftRight(offset)).create()
        }
    }

    private fun isModelNameValid(modelName: String): Boolean {
        // Valid only when both components match the same known entry, so a known name paired with
        // a different provider is rejected.
        val (inputName, inputProvider) = ChatMode.parseModel(modelName)
        return modelNameList.any { (knownName, knownProvider) ->
            inputName == knownName && inputProvider == knownProvider
        }
    }

    private fun annotateTools(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        // A tools value that is not a YAML sequence is ignored rather than flagged, and items
        // without a value are skipped.
        val sequence = element as? YAMLSequence ?: return
        for (item in sequence.items) {
            val toolElement = item.value ?: continue
            val toolName = toolElement.text.trim('"', '\'')
            if (toolName !in toolSet) {
                holder.newAnnotation(HighlightSeverity.ERROR, "Unknown tool: '$toolName'.")
                    .range(toolElement.textRange.shiftRight(offset)).create()
            }
        }
    }

    private fun annotateHandoffs(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        // A non-sequence value is reported by annotateHandoffsMustBeArray and the loop is skipped.
        // Within each item only the agent key is validated, so a missing label or prompt goes
        // unreported here.
        val sequence = element as? YAMLSequence ?: return annotateHandoffsMustBeArray(element, offset, holder)
        for (item in sequence.items) {
            item.value?.let { value ->
                value.visitYAMLTopLevelKeyPairs { key, pair ->
                    if (key == AgentFileFrontMatterFields.Handoffs.AGENT.name) {
                        pair.value?.let { annotateHandoffsAgentName(it, offset, holder) }
                    }
                }
            }
        }
    }

    /**
     * The sequence check repeats the caller's, so calling this with a sequence creates no
     * annotation.
     */
    private fun annotateHandoffsMustBeArray(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        if (element is YAMLSequence) return
        holder.newAnnotation(HighlightSeverity.ERROR, "The 'handoffs' attribute must be an array.")
            .range(element.textRange.shiftRight(offset)).create()
    }

    private fun annotateHandoffsAgentName(element: YAMLValue, offset: Int, holder: AnnotationHolder) {
        val agentName = element.text.trim('"', '\'')
        // Chat modes are read on each call, not through a cache like the models and tools.
        val chatModeService = element.project.service<ChatModeService>()
        // The built-in edit mode is not a valid handoff target
        val availableAgents = chatModeService.chatModes.value.filterNot {
            it.id == ChatModeService.BuiltInChatModes.edit.id
        }

        // Matching uses the display name, not the id. The message lists every remaining name, and
        // that list is empty when no chat mode other than edit exists.
        if (availableAgents.none { it.name == agentName }) {
            holder.newAnnotation(
                HighlightSeverity.ERROR,
                "Unknown agent: '$agentName'. Available agents: ${availableAgents.joinToString(", ") { it.name }}",
            )
                .range(element.textRange.shiftRight(offset)).create()
        }
    }
}
