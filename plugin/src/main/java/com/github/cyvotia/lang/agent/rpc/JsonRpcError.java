/*
 * Gson writes and reads the fields under the JSON-RPC names; the getters give the values back.
 */
package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The error object of a JSON-RPC response: code, message and optional data.
 */
public class JsonRpcError {
    @SerializedName("code")
    final int code;

    @SerializedName("message")
    final String error;

    /**
     * Default Gson leaves this out of the JSON when it is null.
     */
    @SerializedName("data")
    @Nullable final JsonElement data;

    public JsonRpcError(int code, @NotNull String error, @Nullable JsonElement data) {
        this.code = code;
        this.error = error;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Falls back to an empty string when the message is null, as after parsing JSON that lacks
     * one.
     */
    public @NotNull String getError() {
        return error == null ? "" : error;
    }

    public @Nullable JsonElement getData() {
        return data;
    }
}
