package com.github.cyvotia.chat.conversation.agent.rpc

/**
 * A list of ChatAnnotation objects, as the agent sends it in one field of a message; an empty list by default.
 */
class ChatAnnotations : ArrayList<ChatAnnotation>()
