package com.github.cyvotia.lang.agent;

import com.intellij.util.messages.Topic;

/**
 * Told when the global instruction or prompt files change.
 */
public interface CopilotInstructionsConfigurationListener {
    @Topic.AppLevel
    Topic<CopilotInstructionsConfigurationListener> TOPIC =
            Topic.create("copilot.instructionsConfiguration", CopilotInstructionsConfigurationListener.class);

    void onInstructionsConfigurationChanged();
}
