package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Terminal command rules, each mapped to whether it is approved without asking. */
public record CopilotTerminalSettings(@SerializedName("autoApprove")
                                      @Nullable Map<String, Boolean> autoApprove) {
}
