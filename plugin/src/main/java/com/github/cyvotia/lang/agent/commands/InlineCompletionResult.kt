/*
 * The agent's answer to an inline completion request: the suggested texts, each replacing a range
 * of the document.
 */
package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.lsp.Range
import com.google.gson.annotations.SerializedName

data class InlineCompletionResult(
    @SerializedName("items") val items: List<InlineCompletion> = emptyList(),
) {
    val isEmpty: Boolean get() = items.isEmpty()

    val size: Int get() = items.size

    data class InlineCompletion(
        @SerializedName("insertText") val insertText: String,
        @SerializedName("range") val range: Range,
        @SerializedName("command") val command: Command? = null,
    ) {
        /** The id the agent gives the suggestion (the first argument of its command), for telemetry. */
        val uuid: String? get() = command?.arguments?.firstOrNull()
    }

    data class Command(
        @SerializedName("title") val title: String? = null,
        @SerializedName("command") val command: String? = null,
        @SerializedName("arguments") val arguments: List<String>? = null,
    )
}
