/*
 * Routes two kinds of log notification from the agent into the "#copilot" log. handleMessage
 * returns true only for the two names it parses and false for every other name, which leaves those
 * notifications unclaimed.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.notifications.LogMessageNotification;
import com.github.cyvotia.lang.agent.notifications.WindowLogMessageNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * This class is called by the CopilotAgent service whenever the subprocess sends a log message.
 */
public class LogMessageNotificationListener implements JsonRpcNotificationListener {
    /**
     * Same log category that StatusChangeNotificationListener writes to.
     */
    private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

    @Override
    public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
        // Each name has its own payload class, and each payload class writes itself to the logger.
        switch (name) {
            case "window/logMessage":
                JsonRPC.parseResponse(message, WindowLogMessageNotification.class).outputMessage(AGENT_LOG);
                return true;
            case "LogMessage":
                JsonRPC.parseResponse(message, LogMessageNotification.class).outputMessage(AGENT_LOG);
                return true;
            default:
                return false;
        }
    }
}
