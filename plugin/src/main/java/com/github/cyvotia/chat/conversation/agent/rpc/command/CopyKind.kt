/*
 * Enumerates two copy sources, each with a fixed integer code.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

enum class CopyKind (val value: Int){
	KEYBOARD(1),
	TOOLBAR(2),
}
