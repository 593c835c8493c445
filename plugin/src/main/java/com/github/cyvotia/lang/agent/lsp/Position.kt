/*
 * A position in a text document as the agent protocol counts it: zero-based line and character.
 */
package com.github.cyvotia.lang.agent.lsp

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int,
)
