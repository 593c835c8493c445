/*
 * Where a copy action came from, each with its RPC string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

enum class CopySource(val rpcValue: String) {
    KEYBOARD("keyboard"),
    TOOLBAR("toolbar"),
    DIFF("diff")
}
