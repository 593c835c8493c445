package com.github.cyvotia.lang.agent.commands

import com.google.gson.annotations.SerializedName

/** The agent's built-in file-edit safety rules. */
data class GetDefaultFileSafetyRulesResult(
    @SerializedName("defaultRules") val defaultRules: List<FileSafetyRule>? = null,
)
