package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/** The "github" section of the editor configuration. */
public record GitHubSettings(@SerializedName("copilot")
                             @Nullable CopilotSettings copilot) {
}
