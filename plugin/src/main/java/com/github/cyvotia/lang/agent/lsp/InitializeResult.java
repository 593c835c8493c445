/*
 * Reply to the initialize request, holding the server capabilities under the capabilities key.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class InitializeResult {
    @SerializedName("capabilities")
    @NotNull ServerCapabilities capabilities;
}
