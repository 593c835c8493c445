/*
 * Text-document section of the client capabilities, holding just the nullable synchronization
 * settings under the synchronization key.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentSyncClientCapabilities;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

@Value
public class TextDocumentClientCapabilities {
    @SerializedName("synchronization")
    @Nullable TextDocumentSyncClientCapabilities synchronization;
}
