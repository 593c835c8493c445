/*
 * Holds four flags the plugin declares for document sync, each written to JSON under its LSP name;
 * Lombok's @Value adds getters.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

/**
 * LSP text document synchronization capabilities of the client.
 */
@Value
public class TextDocumentSyncClientCapabilities {
    @SerializedName("dynamicRegistration")
    boolean dynamicRegistration;

    @SerializedName("willSave")
    boolean willSave;

    @SerializedName("willSaveWaitUntil")
    boolean willSaveWaitUntil;

    @SerializedName("didSave")
    boolean didSave;

    /**
     * Arguments follow field order, and all four are booleans, so swapping two of them still
     * compiles.
     */
    public TextDocumentSyncClientCapabilities(boolean dynamicRegistration, boolean willSave, boolean willSaveWaitUntil, boolean didSave) {
        this.dynamicRegistration = dynamicRegistration;
        this.willSave = willSave;
        this.willSaveWaitUntil = willSaveWaitUntil;
        this.didSave = didSave;
    }
}
