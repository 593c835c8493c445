/*
 * Builds an immutable JSON-RPC command that tells the agent about the editor: the editor's and the
 * plugin's name and version, the editor settings and optional proxy settings. Gson writes each
 * field under its @SerializedName key, and Lombok's @Value makes the fields private final with
 * getters, equals, hashCode and toString. The command name is "setEditorInfo" and the reply type
 * is String.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Command provides information about the editor to the Agent.
 */
@Value
public class SetEditorInfoCommand implements JsonRpcCommand<String> {

    @SerializedName("editorInfo")
    @NotNull
    NameAndVersion editorInfo;

    @SerializedName("editorPluginInfo")
    @NotNull
    NameAndVersion editorPluginInfo;

    @SerializedName("editorConfiguration")
    @NotNull
    EditorSettings editorConfiguration;

    /**
     * Optional: the constructor accepts null here, unlike the three fields above.
     */
    @SerializedName("networkProxy")
    @Nullable
    AgentProxySettings networkProxy;

    /** {@inheritDoc} */
    @Override
    @NotNull
    public String getCommandName() {
        return "setEditorInfo";
    }

    /**
     * Checks the required arguments in declaration order, so with several nulls only the first is
     * reported; the proxy argument is never checked.
     */
    public SetEditorInfoCommand(@NotNull NameAndVersion editorInfo, @NotNull NameAndVersion editorPluginInfo, @NotNull EditorSettings editorConfiguration, @Nullable AgentProxySettings networkProxy) {
        if (editorInfo == null) {
            throw new NullPointerException("editorInfo is marked non-null but is null");
        }
        if (editorPluginInfo == null) {
            throw new NullPointerException("editorPluginInfo is marked non-null but is null");
        }
        if (editorConfiguration == null) {
            throw new NullPointerException("editorConfiguration is marked non-null but is null");
        }
        this.editorInfo = editorInfo;
        this.editorPluginInfo = editorPluginInfo;
        this.editorConfiguration = editorConfiguration;
        this.networkProxy = networkProxy;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public Class<String> getResponseType() {
        // Returns String.class to match the String type argument of JsonRpcCommand declared on the
        // class.
        return String.class;
    }

    @Value
    public static class NameAndVersion {

        @SerializedName("name")
        String name;

        @SerializedName("version")
        String version;

        /**
         * Neither part is checked for null, so a NameAndVersion may carry a missing name or
         * version.
         */
        public NameAndVersion(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }
}
