/*
 * Gson-mapped model entry holding a family, a name and an array of scopes.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModel(
    @SerializedName("modelFamily") val modelFamily: String,
    @SerializedName("modelName") val modelName: String,
    @SerializedName("scopes") val scopes: Array<String>
) {
    /**
     * String conversion yields only the model name.
     */
    override fun toString(): String {
        return modelName
    }
}
