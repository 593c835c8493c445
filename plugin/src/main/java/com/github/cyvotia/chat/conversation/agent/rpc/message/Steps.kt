package com.github.cyvotia.chat.conversation.agent.rpc.message

/**
 * A list of Step objects, as the agent sends it in one field of a message; an empty list by default.
 */
class Steps : ArrayList<Step>()
