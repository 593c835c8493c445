/*
 * Unchecked exception for a JSON-RPC error response, keeping the request id, error code, error
 * text and optional extra data. Every public constructor goes through the private one. That
 * constructor builds the exception message from these four values with createMessage and stores
 * them for the Lombok getters.
 */
package com.github.cyvotia.lang.agent.rpc;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
public class JsonRpcErrorException extends RuntimeException {

    private final int requestId;
    private final int code;
    private final String errorMessage;
    private final String extraData;

    public JsonRpcErrorException(int requestId, @NotNull JsonRpcError error) {
        // Any non-null data object is kept only as its toString() text. Null data leaves extraData
        // null, so the message gets no extra-data part.
        this(requestId, error.code, error.error, error.getData() == null ? null : error.getData().toString());
    }

    public JsonRpcErrorException(int requestId, int code, @NotNull String errorMessage,
        @Nullable String extraData) {
        this(requestId, code, errorMessage, extraData, null);
    }

    /**
     * Wraps another error with new text but keeps its request id, code and extra data, so callers
     * still see the original values.
     */
    public JsonRpcErrorException(@NotNull String message, @NotNull JsonRpcErrorException cause) {
        this(cause.requestId, cause.code, message, cause.extraData, cause);
    }

    private JsonRpcErrorException(
        int requestId, int code, @NotNull String errorMessage,
        @Nullable String extraData, @Nullable Throwable cause) {
        super(createMessage(requestId, code, errorMessage, extraData), cause);

        this.requestId = requestId;
        this.code = code;
        this.errorMessage = errorMessage;
        this.extraData = extraData;
    }

    /**
     * For example, (7, 5, "failed", null) gives "failed, request id: 7, error code: 5".
     */
    private static String createMessage(int requestId, int code, @NotNull String errorMessage,
        @Nullable String extraData) {
        StringBuilder result = new StringBuilder();

        result.append(errorMessage);
        result.append(", request id: ").append(requestId);
        result.append(", error code: ").append(code);
        // The extra-data part is added only when extraData is non-null.
        if (extraData != null) {
            result.append(", extra data: ").append(extraData);
        }
        return result.toString();
    }
}
