/*
 * Wraps an exception report for the agent's telemetry: where it came from, its stack trace as text
 * and optional extra string properties. The command is sent under the name "telemetry/exception"
 * and its reply type is String.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command sends exception to telemetry event.
 */
@Value
public class TelemetryExceptionCommand implements JsonRpcCommand<String> {

    @SerializedName("origin")
    @NotNull
    String origin;

    @SerializedName("stacktrace")
    @NotNull
    String stacktrace;

    /**
     * The Java name differs from the JSON key, so the map is written as "properties".
     */
    @SerializedName("properties")
    @Nullable
    Map<String, String> additionalProperties;

    /**
     * Only origin and stacktrace are null-checked; the map is stored by reference, so later
     * changes to the caller's map appear in this command.
     */
    public TelemetryExceptionCommand(@NotNull String origin, @NotNull String stacktrace, @Nullable Map<String, String> additionalProperties) {
        if (origin == null) {
            throw new NullPointerException("origin is marked non-null but is null");
        }
        if (stacktrace == null) {
            throw new NullPointerException("stacktrace is marked non-null but is null");
        }
        this.origin = origin;
        this.stacktrace = stacktrace;
        this.additionalProperties = additionalProperties;
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public String getCommandName() {
        return "telemetry/exception";
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public Class<String> getResponseType() {
        return String.class;
    }
}
