/*
 * Immutable record of agent tool-calling options that Gson writes under the given JSON keys;
 * EditorSettings fills it from application state and nests it inside CopilotSettings.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * Boxed types are used so any option can be null, meaning unset, rather than a default false or
 * zero.
 */
public record CopilotAgentSettings(@SerializedName("toolConfirmAutoApprove")
                                   @Nullable Boolean toolConfirmAutoApprove,
                                   @SerializedName("trustToolAnnotations")
                                   @Nullable Boolean trustToolAnnotations,
                                   @SerializedName("enableSkills")
                                   @Nullable Boolean enableSkills,
                                   @SerializedName("maxToolCallingLoop")
                                   @Nullable Integer maxToolCallingLoop,
                                   @SerializedName("tools")
                                   @Nullable CopilotToolsSettings tools) {
}
