/*
 * Declares typed platform DataKeys, each under its own string id, so UI components can publish and
 * read chat-input choices, the message bus, the session and message, and code-block details
 * through a data context. A reader gets null when no provider in the context supplies a key. Each
 * key is matched by its id string, so ids must stay distinct.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.Session
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ModelId
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.vfs.VirtualFile

object CopilotAgentDataKeys {

    /**
     * Input keys carry the current choices of the chat input area.
     */
    val MODEL_ID = DataKey.create<ModelId>("copilot.agent.input.model.id")
    val CHAT_MODE = DataKey.create<ChatMode>("copilot.agent.input.chatMode")
    val CONTEXT_FILES = DataKey.create<List<VirtualFile>>("copilot.agent.input.context.files")
    val INCLUDE_CURRENT_FILE = DataKey.create<Boolean>("copilot.agent.input.include.current.file")
    val AGENT_SLUG = DataKey.create<String>("copilot.agent.input.agent.slug")

    /**
     * These keys expose the agent's bus, session and current message.
     */
    val MESSAGE_BUS = DataKey.create<CopilotMessageBus>("copilot.agent.message.bus")
    val SESSION = DataKey.create<Session>("copilot.agent.session")
    val MESSAGE = DataKey.create<Message>("copilot.agent.message")

    /**
     * These keys describe one code block in a message: its editor, its index and the source of a
     * copy.
     */
    val CODE_BLOCK_EDITOR = DataKey.create<EditorEx>("copilot.agent.code.block.editor")
    val CODE_BLOCK_INDEX = DataKey.create<Int>("copilot.agent.code.block.index")
    val CODE_BLOCK_COPY_SOURCE = DataKey.create<CopySource>("copilot.agent.code.block.copy.source")

}
