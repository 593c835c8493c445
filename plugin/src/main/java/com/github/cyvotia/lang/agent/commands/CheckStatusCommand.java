package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the agent who is signed in; forceRefresh makes it check again instead of answering from its cache.
 */
public class CheckStatusCommand implements JsonRpcCommand<AuthStatusResult> {
    @SerializedName("options")
    private final Map<String, Object> options;

    public CheckStatusCommand(boolean localChecksOnly, boolean forceRefresh) {
        this.options = Map.of("localChecksOnly", localChecksOnly, "forceRefresh", forceRefresh);
    }

    @Override
    public @NotNull String getCommandName() {
        return "checkStatus";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
