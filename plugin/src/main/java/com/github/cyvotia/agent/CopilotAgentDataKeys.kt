/*
 * Declares typed keys under which agent chat components publish and look up shared objects through
 * the IntelliJ data context, such as the message bus, selected model, session and message.
 * Providers and readers must use the same key object for a lookup to find a value.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.Session
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.references.FileChatReference
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.vfs.VirtualFile

object CopilotAgentDataKeys {
    val MESSAGE_BUS: DataKey<CopilotMessageBus> = DataKey.create("copilot.agent.message.bus")
    val MODEL_ID: DataKey<ModelId> = DataKey.create("copilot.agent.input.model.id")
    /**
     * Whole files and ranged selections travel under separate keys. A selection is a
     * FileChatReference, which carries a line and column range inside a file.
     */
    val CONTEXT_FILES: DataKey<List<VirtualFile>> = DataKey.create("copilot.agent.input.context.files")
    val CONTEXT_SELECTIONS: DataKey<List<FileChatReference>> =
        DataKey.create("copilot.agent.input.context.selections")
    val SESSION: DataKey<Session> = DataKey.create("copilot.agent.session")
    val MESSAGE: DataKey<Message> = DataKey.create("copilot.agent.message")

    /**
     * These two keys carry input state of the chat box alongside the model id and context lists.
     */
    val INCLUDE_CURRENT_FILE: DataKey<Boolean> = DataKey.create("copilot.agent.input.include.current.file")
    val AGENT_SLUG: DataKey<String> = DataKey.create("copilot.agent.input.agent.slug")

    /** The code block's own editor. */
    val CODE_BLOCK_EDITOR: DataKey<EditorEx> = DataKey.create("copilot.agent.code.block.editor")
    /** Index of the code block within the message. */
    val CODE_BLOCK_INDEX: DataKey<Int> = DataKey.create("copilot.agent.code.block.index")
    /** Source of a code block copy. */
    val CODE_BLOCK_COPY_SOURCE: DataKey<CopySource> = DataKey.create("copilot.agent.code.block.copy.source")
}
