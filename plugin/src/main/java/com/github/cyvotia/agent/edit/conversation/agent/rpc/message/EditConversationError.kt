/*
 * Gson-mapped error payload for an edit conversation. It carries a message, optional incomplete
 * and filtered flags, a numeric code held as a lazily parsed number, and an optional reason.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LazilyParsedNumber

data class EditConversationError(
    @SerializedName("message")
    val message: String,
    @SerializedName("responseIsIncomplete")
    val responseIsIncomplete: Boolean?,
    @SerializedName("responseIsFiltered")
    val responseIsFiltered: Boolean?,
    @SerializedName("code")
    val code: LazilyParsedNumber? = LazilyParsedNumber("0"),
    @SerializedName("reason")
    val reason: String? = null,
) {
    /**
     * Cancellation is judged from the message alone, trimmed and case-insensitive, so " cancelled
     * " matches; code is not consulted.
     */
    fun isCancelled(): Boolean {
        return "Cancelled".equals(message.trim(), ignoreCase = true)
    }
}
