package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

/**
 * Params of the agent's window/showMessageRequest: type 1 error, 2 warning, 3 info, 4 log.
 */
@Data
public class WindowLogMessageRequest {
    @SerializedName("type")
    int messageType;

    @SerializedName("message")
    String message;

    @SerializedName("actions")
    @Nullable List<MessageActionItem> actions;
}
