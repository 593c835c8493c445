/*
 * Carries three boolean flags, read by Gson from the JSON keys ssc, rt and chat; Lombok generates
 * the accessors.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class FeatureFlagsNotification {

    @SerializedName("ssc")
    boolean ssc;

    @SerializedName("rt")
    boolean rt;

    @SerializedName("chat")
    boolean chat;

    /**
     * Being static, Gson doesn't serialize this constant and Lombok makes no accessor for it.
     */
    @NotNull
    public static final String NAME = "featureFlagsNotification";
}
