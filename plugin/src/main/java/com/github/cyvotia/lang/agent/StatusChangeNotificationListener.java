/*
 * Turns the agent's "didChangeStatus" notifications into the plugin's own status, which it then
 * publishes application-wide together with the agent's message. Every other notification name
 * returns false and is left unclaimed.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.notifications.StatusNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class is called by CopilotAgent whenever there is an update to the status of the Copilot agent.
 */
public class StatusChangeNotificationListener implements JsonRpcNotificationListener  {
    private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

    @Override
    public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
        if (!"didChangeStatus".equals(name)) return false;

        // Parsed only after the name check, so no other notification payload is deserialized here.
        StatusNotification status = JsonRPC.parseResponse(message, StatusNotification.class);
        AGENT_LOG.debug("StatusChange " + status.getKind() + ": " + status.getMessage());
        //depends on statuses from agentjs
        CopilotStatus pluginStatus;
        // Each kind the agent sends maps to exactly one plugin status, and an unknown kind throws
        // instead of being ignored.
        switch (status.getKind()) {
            case Normal -> pluginStatus = CopilotStatus.Ready;
            case NotAuthorized -> pluginStatus = CopilotStatus.NotAuthorized;
            case Warning -> pluginStatus = CopilotStatus.AgentWarning;
            case Inactive -> pluginStatus = CopilotStatus.Inactive;
            case Error -> pluginStatus = CopilotStatus.AgentError;
            default -> throw new IllegalStateException("Unexpected status: " + status.getKind());
        }
        // Busy overrides the kind: for example, Warning with busy set is published as
        // CompletionInProgress.
        if (status.isBusy()) {
            pluginStatus = CopilotStatus.CompletionInProgress;
        }
        // nullize turns an empty message into null, so an empty string is never published as a
        // message.
        CopilotStatusService.notifyApplication(pluginStatus, StringUtil.nullize(status.getMessage()));
        return true;
    }
}
