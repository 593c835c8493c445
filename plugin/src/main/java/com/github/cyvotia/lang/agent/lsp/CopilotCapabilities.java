package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

/**
 * The agent features the plugin can handle, sent in the initialization options.
 */
@Value
public class CopilotCapabilities {
    @SerializedName("fetch")
    boolean fetch;

    @SerializedName("watchedFiles")
    boolean watchedFiles;

    @SerializedName("didChangeFeatureFlags")
    boolean didChangeFeatureFlags;

    @SerializedName("stateDatabase")
    boolean stateDatabase;
}
