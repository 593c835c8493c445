/*
 * Scopes where templates apply; templateName is compared with each template's scope strings.
 */
package com.github.cyvotia.chat.input.prompt.templates

enum class PromptTemplateScope(val templateName: String) {
    ChatPanel("chat-panel"),
    Editor("editor"),
    Inline("inline")
}
