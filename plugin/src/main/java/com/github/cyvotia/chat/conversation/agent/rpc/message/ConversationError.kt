/*
 * Error payload of a conversation reply, mapped by Gson from JSON keys of the same names, plus a
 * factory for building one in code.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LazilyParsedNumber

data class ConversationError(
    @SerializedName("message") val message: String,
    @SerializedName("responseIsIncomplete") val responseIsIncomplete: Boolean?,
    @SerializedName("responseIsFiltered") val responseIsFiltered: Boolean?,
    @SerializedName("code") val code: LazilyParsedNumber? = LazilyParsedNumber("0"),
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("modelName") val modelName: String? = null,
    @SerializedName("modelProviderName") val modelProviderName: String? = null,
) {
    companion object {
        /**
         * Wraps an Int code as text, so 404 becomes LazilyParsedNumber("404"). The reason and
         * model fields stay null.
         */
        fun from(message: String, responseIsIncomplete: Boolean?, responseIsFiltered: Boolean?, code: Int): ConversationError =
            ConversationError(message, responseIsIncomplete, responseIsFiltered, LazilyParsedNumber(code.toString()))
    }
}
