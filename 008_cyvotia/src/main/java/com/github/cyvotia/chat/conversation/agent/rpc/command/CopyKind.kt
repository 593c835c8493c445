/*
 * Numeric copy sources matching the codes CopyCodeBlockCommand.copyType expects.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

enum class CopyKind(val value: Int) {
    KEYBOARD(1),
    TOOLBAR(2)
}
