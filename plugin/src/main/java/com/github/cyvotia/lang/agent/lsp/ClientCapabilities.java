/*
 * Gson-mapped client capabilities sent in initialize; the text-document and workspace sections are
 * both nullable and may be left out.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

@Value
public class ClientCapabilities {
    @SerializedName("textDocument")
    @Nullable TextDocumentClientCapabilities textDocument;

    @SerializedName("workspace")
    @Nullable WorkspaceCapabilities workspace;
}
