package com.github.cyvotia.lang.agent;

import com.intellij.util.messages.Topic;

/**
 * Told when a crashed agent process was replaced by a new one.
 */
public interface CopilotAgentProcessStatusListener {
    @Topic.AppLevel
    Topic<CopilotAgentProcessStatusListener> TOPIC =
            Topic.create("copilot.agentProcessStatus", CopilotAgentProcessStatusListener.class);

    void onAgentProcessRestart();
}
