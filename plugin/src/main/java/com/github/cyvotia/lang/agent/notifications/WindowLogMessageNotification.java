package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.diagnostic.Logger;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Params of the LSP window/logMessage notification: type 1 error, 2 warning, 3 info, 4 log.
 */
@Data
public class WindowLogMessageNotification {
    @SerializedName("type")
    int type;

    @SerializedName("message")
    String message;

    /**
     * Writes the line to the given log at the level of its type; errors are logged as warnings, so
     * an agent error does not count as an IDE error.
     */
    public void outputMessage(@NotNull Logger logger) {
        String line = "[agent] " + message;
        switch (type) {
            case 1, 2 -> logger.warn(line);
            default -> logger.info(line);
        }
    }
}
