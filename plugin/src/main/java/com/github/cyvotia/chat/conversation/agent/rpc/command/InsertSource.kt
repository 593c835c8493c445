/*
 * Where an insert action came from, each with its RPC string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

enum class InsertSource(val rpcValue: String) {
    KEYBOARD("keyboard"),
    TOOLBAR("toolbar"),
    DIFF("diff")
}
