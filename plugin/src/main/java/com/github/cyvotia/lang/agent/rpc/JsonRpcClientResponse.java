/*
 * Built only through result and error, so at most one of the two is set; JsonRPC.response reads
 * the getters to write the reply.
 */
package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin's answer to a request the agent sent: the request's id with either a result or an error.
 */
public class JsonRpcClientResponse {
    /**
     * Kept as raw JSON, so a number or string id goes back exactly as it was received.
     */
    private final @NotNull JsonElement id;
    private final @Nullable Object result;
    private final @Nullable JsonRpcError error;

    private JsonRpcClientResponse(@NotNull JsonElement id, @Nullable Object result, @Nullable JsonRpcError error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    /**
     * A null result is allowed and is sent as a JSON null result.
     */
    public static @NotNull JsonRpcClientResponse result(@NotNull JsonElement id, @Nullable Object result) {
        return new JsonRpcClientResponse(id, result, null);
    }

    public static @NotNull JsonRpcClientResponse error(@NotNull JsonElement id, int code, @NotNull String message) {
        return new JsonRpcClientResponse(id, null, new JsonRpcError(code, message, null));
    }

    public @NotNull JsonElement getId() {
        return id;
    }

    public @Nullable Object getResult() {
        return result;
    }

    public @Nullable JsonRpcError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Shows the id and any error message, but never the result.
        return "JsonRpcClientResponse(id=" + id + (error != null ? ", error=" + error.getError() : "") + ")";
    }
}
