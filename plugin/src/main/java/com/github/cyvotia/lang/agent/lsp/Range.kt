/*
 * A range in a text document as the agent protocol writes it: start and end positions.
 */
package com.github.cyvotia.lang.agent.lsp

import com.google.gson.annotations.SerializedName

data class Range(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)
