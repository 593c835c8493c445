package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

/**
 * Receives each complete JSON-RPC message read from the agent's output.
 */
public interface JsonRpcMessageHandler {

    void handleJsonMessage(@NotNull JsonObject message);
}
