/*
 * Turns the agent's "statusNotification" messages into application-wide plugin status. The message
 * is parsed, its four agent states are mapped to CopilotStatus values, and the result is published
 * together with the status text, where nullize turns an empty text into null. Messages with any
 * other name return false, leaving them to other listeners.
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

class StatusChangeNotificationListener implements JsonRpcNotificationListener {
  private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

  @Override
  public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
    if (!"statusNotification".equals(name)) {
      return false;
    }
    StatusNotification status = JsonRPC.parseResponse(message, StatusNotification.class);
    AGENT_LOG.debug("StatusChange " + status.getStatus() + ": " + status.getMessage());
    CopilotStatus pluginStatus;
    // Normal maps to Ready, InProgress to CompletionInProgress, Warning to AgentWarning and Error
    // to AgentError.
    switch (status.getStatus()) {
      case Normal:
        pluginStatus = CopilotStatus.Ready;
        break;
      case InProgress:
        pluginStatus = CopilotStatus.CompletionInProgress;
        break;
      case Warning:
        pluginStatus = CopilotStatus.AgentWarning;
        break;
      case Error:
        pluginStatus = CopilotStatus.AgentError;
        break;
      default:
        // A status outside the four known values throws instead of being mapped to an arbitrary
        // plugin state.
        throw new IllegalStateException("Unexpected status: " + status.getStatus());
    }
    CopilotStatusService.notifyApplication(pluginStatus, StringUtil.nullize(status.getMessage()));
    return true;
  }
}
