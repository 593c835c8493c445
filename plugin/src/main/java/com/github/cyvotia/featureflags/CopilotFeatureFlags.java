/*
 * Immutable snapshot of feature flags and experiment data; Lombok @Value generates the
 * constructor, getters and equality. Most capabilities are read from the token map and count as
 * enabled unless explicitly switched off.
 */
package com.github.cyvotia.featureflags;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Value;
import org.jetbrains.annotations.Nullable;

@Value
public class CopilotFeatureFlags {
    @Nullable
    Map<String, Object> envelope;
    @Nullable
    Map<String, Object> activeExperiments;
    @Nullable
    Map<String, String> token;
    boolean byokEnabled;

    // Controls whether agent mode is the default option
    boolean agentAsDefault;

    /**
     * Tracks whether data migration has been completed.
     */
    boolean dataMigrationCompleted;

    /** Inline chat, the agent's "ic" flag. */
    @SerializedName("ic")
    boolean inlineChatEnabled;

    boolean chatEnabled;

    boolean chatJetBrainsEnabled;

    /** Restricted telemetry, the agent's "rt" flag. */
    @SerializedName("rt")
    boolean restrictedTelemetryEnabled;

    /** Code referencing (snippy), the agent's "sn" flag. */
    @SerializedName("sn")
    boolean snippyEnabled;

    /** Project context, the agent's "pc" flag. */
    @SerializedName("pc")
    boolean projectContextEnabled;

    public boolean hasChatFlags() {
        return chatEnabled && chatJetBrainsEnabled;
    }

    private boolean isEditorPreviewDisabled() {
        // Disabled only when the token map exists and the key maps exactly to "0"; a null token, a
        // missing key or any other value such as "1" counts as enabled, and the same rule applies
        // to agent_mode, mcp and ccr below.
        return token != null && "0".equals(token.get("editor_preview_features"));
    }

    public boolean isEditorPreviewEnabled() {
        return !isEditorPreviewDisabled();
    }

    public boolean isAgentModeDisabled() {
        return token != null && "0".equals(token.get("agent_mode"));
    }

    public boolean isAgentModeEnabled() {
        return !isAgentModeDisabled();
    }

    public boolean isMcpDisabled() {
        return token != null && "0".equals(token.get("mcp"));
    }

    public boolean isMcpEnabled() {
        return !isMcpDisabled();
    }

    public boolean isBYOKEnabled() {
       return byokEnabled;

    }

    public boolean isCodeReviewDisabled() {
        return token != null && "0".equals(token.get("ccr"));
    }

    public boolean isCodeReviewEnabled() {
        return !isCodeReviewDisabled();
    }

    /**
     * Has no flag of its own and follows the editor_preview_features setting.
     */
    public boolean isCustomAgentEnabled() {
        return isEditorPreviewEnabled();
    }
}
