package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * What the agent declares in its initialize answer; the parts are kept as JSON.
 */
@Value
public class ServerCapabilities {
    @SerializedName("textDocumentSync")
    @Nullable JsonElement textDocumentSync;

    @SerializedName("workspace")
    @Nullable JsonElement workspace;

    @SerializedName("inlineCompletionProvider")
    @Nullable JsonElement inlineCompletionProvider;
}
