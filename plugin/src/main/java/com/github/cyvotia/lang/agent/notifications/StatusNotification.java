/*
 * Gson fills the status fields; Lombok's @Data adds getters and setters.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

/**
 * Params of the agent's didChangeStatus notification.
 */
@Data
public class StatusNotification {
    public enum Kind {
        Normal, NotAuthorized, Warning, Inactive, Error
    }

    /**
     * Stays Normal when the params lack kind; an unknown name reads as null.
     */
    @SerializedName("kind")
    Kind kind = Kind.Normal;

    @SerializedName("message")
    @Nullable String message;

    @SerializedName("busy")
    boolean busy;
}
