/*
 * Holds one code review comment read from JSON: its target uri, a Selection range, message, kind,
 * severity, an optional suggestion and an identifier that may be absent on arrival.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

import java.util.UUID

data class ReviewComment(
    @SerializedName("uri") val uri: String,
    @SerializedName("range") val range: Selection,
    @SerializedName("message") val message: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("severity") val severity: String,
    @SerializedName("suggestion") val suggestion: String? = null,
    @SerializedName("id") var id: String? = null,
) {
    /**
     * Returns a stable identifier for this comment, generating one if needed.
     * The ID is stable across serialization because it is stored in a field.
     */
    fun getStableHash(): String {
        // The first call stores a random UUID and later calls return it; because id is a
        // constructor var, generating it changes this data class's equals and hashCode.
        if (id == null) {
            id = UUID.randomUUID().toString()
        }
        return id!!
    }
}
