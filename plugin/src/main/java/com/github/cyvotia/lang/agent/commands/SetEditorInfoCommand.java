/*
 * Builds the JSON-RPC "setEditorInfo" request: an immutable value whose fields are written under
 * the listed JSON keys, carrying editor and plugin name and version, editor settings, and optional
 * proxy and auth-provider settings, with the reply typed as String.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok makes every field private and final and generates an all-arguments constructor in
 * declaration order.
 */
@Value
public class SetEditorInfoCommand implements JsonRpcCommand<String> {
    @SerializedName("editorInfo")
    @NotNull NameAndVersion editorInfo;
    @SerializedName("editorPluginInfo")
    @NotNull NameAndVersion editorPluginInfo;
    @SerializedName("editorConfiguration")
    @NotNull EditorSettings editorConfiguration;
    @SerializedName("networkProxy")
    @Nullable AgentProxySettings networkProxy;
    @SerializedName("authProvider")
    @Nullable AuthProviderSettings authProvider;

    @Value
    public static class NameAndVersion {
        @SerializedName("name")
        String name;
        @SerializedName("version")
        String version;
        @SerializedName("readableName")
        String readableName;
    }

    @NotNull
    @Override
    public String getCommandName() {
        return "setEditorInfo";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        // Must match the String type argument declared on the interface.
        return String.class;
    }
}
