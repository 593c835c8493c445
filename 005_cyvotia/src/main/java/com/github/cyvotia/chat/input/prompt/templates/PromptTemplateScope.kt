/*
 * Names each template scope by the string that templates list among their scopes.
 */
package com.github.cyvotia.chat.input.prompt.templates

enum class PromptTemplateScope(val templateName: String) {
    ChatPanel("chat-panel"),
    Editor("editor"),
    Inline("inline")
}
