package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.lsp.Range
import com.google.gson.annotations.SerializedName

/** The agent's next-edit suggestions for a document position. */
data class NextEditSuggestionsResult(
    @SerializedName("edits") val completions: List<NextEditSuggestions> = emptyList(),
) {
    /** One suggested edit: [text] replaces [range] of the document. */
    data class NextEditSuggestions(
        @SerializedName("uuid") val uuid: String,
        @SerializedName("text") val text: String,
        @SerializedName("range") val range: Range,
    )
}
