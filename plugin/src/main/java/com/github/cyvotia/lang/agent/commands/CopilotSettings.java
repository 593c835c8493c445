/*
 * Holds the GitHub-related agent settings as an immutable record that Gson writes under keys equal
 * to the component names.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * All ten components are nullable. EditorSettings.basedOn sets only fetchStrategy and passes null
 * for the rest.
 */
public record CopilotSettings(
        @SerializedName(value = "fetchStrategy") @Nullable FetchStrategy fetchStrategy,
        @SerializedName(value = "selectedCompletionModel") @Nullable String selectedCompletionModel,
        @SerializedName(value = "agent") @Nullable CopilotAgentSettings agent,
        @SerializedName(value = "mcp") @Nullable String mcp,
        @SerializedName(value = "copilotInstructions") @Nullable String copilotInstructions,
        @SerializedName(value = "gitCommitInstructions") @Nullable String gitCommitInstructions,
        @SerializedName(value = "globalInstructionFiles") @Nullable List<GlobalInstructionFile> globalInstructionFiles,
        @SerializedName(value = "globalPromptFiles") @Nullable List<GlobalPromptFile> globalPromptFiles,
        @SerializedName(value = "instructionFileLocations") @Nullable WorkspaceFileLocations instructionFileLocations,
        @SerializedName(value = "promptFileLocations") @Nullable WorkspaceFileLocations promptFileLocations) {
}
