/*
 * The agent's diagnostics report, one text block.
 */
package com.github.cyvotia.debug

import com.google.gson.annotations.SerializedName

data class DiagnosticsCommandResponse(
    @SerializedName("report") val report: String = "",
)
