/*
 * Chat session origins, each paired with its string for RPC.
 */
package com.github.cyvotia.chat.session

enum class ChatSessionSource(val rpcValue: String) {
    PANEL("panel"),
    INLINE("inline"),
    ;
}
