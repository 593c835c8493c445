/*
 * Describes the LSP initialize request as an immutable Lombok value that Gson maps to JSON. The
 * client's capabilities and optional workspace folders go out as the payload, and the reply is
 * read as an InitializeResult.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class InitializeCommand implements JsonRpcCommand<InitializeResult> {
    @SerializedName("capabilities")
    @NotNull ClientCapabilities capabilities;

    /**
     * Nullable, unlike capabilities, so a request may carry no folder list at all.
     */
    @SerializedName("workspaceFolders")
    @Nullable List<WorkspaceFolder> workspaceFolders;

    @Override
    @NotNull
    public String getCommandName() {
        return "initialize";
    }

    @Override
    @NotNull
    public Class<InitializeResult> getResponseType() {
        return InitializeResult.class;
    }
}
