package com.github.cyvotia.chat.message.references

/** A web page a web search of the agent found. */
data class WebSearchChatReference(
    val url: String,
) : ChatReference(ReferenceType.LABEL, url)
