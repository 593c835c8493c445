/*
 * Carries a follow-up suggestion as an id, a type and message text.
 */
package com.github.cyvotia.chat.message

data class ChatFollowUp(
    val id: String,
    val type: String,
    val message: String,
)
