/*
 * Handles the agent's feature flag notification: it parses the params into CopilotFeatureFlags,
 * stores them in FeatureFlagManager, then publishes them on the application message bus.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.featureflags.CopilotFeatureFlags;
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener;
import com.github.cyvotia.github.feature.FeatureFlagManager;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.google.gson.JsonElement;
import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the feature flags the agent sends ("featureFlagsNotification") in FeatureFlagManager and
 * tells the subscribers of CopilotFeatureFlagsListener.
 */
public class FeatureFlagsChangeNotificationListener implements JsonRpcNotificationListener {
    public static final @NotNull String NAME = "featureFlagsNotification";

    @Override
    public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
        // Any other name returns false at once and leaves the stored flags untouched.
        if (!NAME.equals(name)) return false;

        CopilotFeatureFlags flags = JsonRPC.parseResponse(message, CopilotFeatureFlags.class);
        FeatureFlagManager.INSTANCE.setFeatureFlags(flags);
        // syncPublisher calls the subscribers on this thread before returning. The flags are
        // stored first, so a subscriber that reads FeatureFlagManager sees the new values.
        ApplicationManager.getApplication().getMessageBus().syncPublisher(CopilotFeatureFlagsListener.TOPIC).onFeatureFlags(flags);
        return true;
    }
}
