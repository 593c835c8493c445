package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** File edit rules: path pattern, whether edits are approved without asking, and a description. */
public record CopilotEditSettings(@SerializedName("autoApprove")
                                  @Nullable List<FileSafetyRule> autoApprove) {

    public static CopilotEditSettings fromStructuredFormat(@NotNull List<FileSafetyRule> rules) {
        return new CopilotEditSettings(List.copyOf(rules));
    }
}
