/*
 * Pairs a conversation prompt template with a display color and renders the pair as an HTML label
 * string through toString.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style

import java.awt.Color

/**
 * Represents a selected prompt template.
 * Contains both the template and its display color.
 */
data class PromptTemplateSelection(
    val conversationPromptTemplate: ConversationPromptTemplate,
    var color: Color = Style.Colors.PromptTemplates.Selection
) {
    override fun toString(): String {
        // For a template with id fix and description Fix code, the result is <html><font
        // color=#…>/fix</font> - Fix code</html>. Only the slash-prefixed id is colored, and
        // because color is a var, later color changes show in the next rendering.
        return "<html><font color=#${
            color.toHexString()
        }>/${conversationPromptTemplate.id}</font> - ${conversationPromptTemplate.description}</html>"
    }
}

/**
 * Every selection created here starts with the default selection color from Style.
 */
fun List<ConversationPromptTemplate>.toPromptTemplateSelections(): List<PromptTemplateSelection> = map {
    PromptTemplateSelection(conversationPromptTemplate = it)
}
