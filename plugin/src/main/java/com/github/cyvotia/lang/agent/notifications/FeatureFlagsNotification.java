/*
 * Carries a notification payload of five boolean flags, each read by Gson from the JSON key shown
 * beside it; Lombok generates accessors, equality and toString.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class FeatureFlagsNotification {
    @NotNull
    public static final String NAME = "featureFlagsNotification";

    @SerializedName("rt")
    boolean rt;

    @SerializedName("sn")
    boolean sn;

    @SerializedName("chat")
    boolean chat;

    @SerializedName("ic")
    boolean ic;

    @SerializedName("pc")
    boolean pc;
}
