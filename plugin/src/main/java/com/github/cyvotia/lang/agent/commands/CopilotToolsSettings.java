package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/** Auto-approval settings of the agent's terminal and edit tools. */
public record CopilotToolsSettings(@SerializedName("terminal")
                                   @Nullable CopilotTerminalSettings terminal,
                                   @SerializedName("edit")
                                   @Nullable CopilotEditSettings edit) {
}
