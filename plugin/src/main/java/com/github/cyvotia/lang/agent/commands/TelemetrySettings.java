/*
 * Maps a single enable-telemetry flag to the level the agent reads under telemetryLevel.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public record TelemetrySettings(@SerializedName("telemetryLevel")
                                @Nullable TelemetryLevel telemetryLevel) {

    /**
     * true yields ALL, written as "all"; false yields OFF, written as "off"; this path never
     * produces a null level.
     */
    public static TelemetrySettings fromEnabled(boolean enabled) {
        return new TelemetrySettings(enabled ? TelemetryLevel.ALL : TelemetryLevel.OFF);
    }

    public enum TelemetryLevel {
        @SerializedName("all")
        ALL,
        @SerializedName("off")
        OFF
    }
}
