/*
 * Parameters of the LSP "initialize" request, held as an immutable Lombok value and written to
 * JSON by Gson under the @SerializedName keys; the reply is decoded into InitializeResult. Client,
 * editor and plugin identity all use the NameAndVersion shape, and the editor pair and optional
 * Copilot settings are nested under "initializationOptions".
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

    @SerializedName("clientInfo")
    @NotNull NameAndVersion clientInfo;

    @SerializedName("initializationOptions")
    @NotNull InitializationOptions initializationOptions;

    @SerializedName("processId")
    @NotNull long processId;

    @SerializedName("workspaceFolders")
    @Nullable List<WorkspaceFolder> workspaceFolders;

    @Override
    public @NotNull String getCommandName() {
        return "initialize";
    }

    @Override
    public @NotNull Class<InitializeResult> getResponseType() {
        return InitializeResult.class;
    }

    @Value
    public static class NameAndVersion {
        @SerializedName("name")
        @NotNull String name;

        @SerializedName("version")
        String version;

        @SerializedName("readableName")
        String readableName;
    }

    /**
     * Kept as its own type so that Gson writes these values as one nested object under the
     * request's initializationOptions key.
     */
    @Value
    public static class InitializationOptions {
        @SerializedName("editorInfo")
        @NotNull NameAndVersion editorInfo;

        @SerializedName("editorPluginInfo")
        @NotNull NameAndVersion editorPluginInfo;

        @SerializedName("copilotCapabilities")
        CopilotCapabilities copilotCapabilities;

        @SerializedName("githubAppId")
        String githubAppId;

        @SerializedName("copilotIntegrationId")
        String copilotIntegrationId;

        @SerializedName("sessionId")
        String sessionId;
    }
}
