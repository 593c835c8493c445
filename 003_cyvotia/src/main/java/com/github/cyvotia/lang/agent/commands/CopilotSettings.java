package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * Serialized under the key fetchStrategy; the value may be null.
 */
public record CopilotSettings(
        @SerializedName(value = "fetchStrategy") @Nullable FetchStrategy fetchStrategy) {
}
