/*
 * Gson fills the fields, and outputMessage writes them as one log line at a level chosen from
 * level.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.diagnostic.Logger;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Params of the agent's own LogMessage notification: level (0 debug, 1 info, 2 warn, 3 error),
 * a context and the message parts.
 */
@Data
public class LogMessageNotification {
    @SerializedName("level")
    int level;

    @SerializedName("context")
    String context;

    @SerializedName("extra")
    List<Object> extra;

    /**
     * A null extra gives empty text and a null context is left out: level 3, context "auth", extra
     * ["x", "y"] warns "[agent auth] x y"; unknown levels log as info.
     */
    public void outputMessage(@NotNull Logger logger) {
        String text = extra == null ? "" : extra.stream().map(String::valueOf).collect(Collectors.joining(" "));
        String line = "[agent" + (context == null ? "" : " " + context) + "] " + text;
        switch (level) {
            case 0 -> logger.debug(line);
            case 2, 3 -> logger.warn(line);
            default -> logger.info(line);
        }
    }
}
