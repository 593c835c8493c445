/*
 * Holds the agent's answer to signInInitiate as Gson fills it; Lombok's @Value makes the fields
 * private and final with getters, and isAlreadySignedIn tests the status.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * Answer of signInInitiate: either a device code to show (PromptUserDeviceFlow) or AlreadySignedIn.
 */
@Value
public class SignInInitiateResult {
    public enum Status {
        PromptUserDeviceFlow, AlreadySignedIn
    }

    @SerializedName("status")
    @Nullable Status status;

    @SerializedName("userCode")
    @Nullable String userCode;

    @SerializedName("verificationUri")
    @Nullable String verificationUri;

    @SerializedName("expiresIn")
    long expiresIn;

    @SerializedName("interval")
    long interval;

    @SerializedName("user")
    @Nullable String user;

    /**
     * A missing or unknown status reads as null and so counts as not signed in.
     */
    public boolean isAlreadySignedIn() {
        return status == Status.AlreadySignedIn;
    }
}
