/*
 * An immutable value for the agent's sign-in answer, compared by all three fields. isSignedIn
 * decides from status and user together.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The agent's sign-in state (answer of checkStatus, signInConfirm, signInWithCodeFlow, signOut).
 */
public class AuthStatusResult {
    public enum Status {
        Ok, MaybeOk, NotSignedIn, NotAuthorized, FailedToGetToken, TokenInvalid
    }

    @SerializedName("status")
    private final @Nullable Status status;

    @SerializedName("user")
    private final @Nullable String user;

    @SerializedName("errorMessage")
    private final @Nullable String errorMessage;

    public AuthStatusResult(@Nullable Status status, @Nullable String user, @Nullable String errorMessage) {
        this.status = status;
        this.user = user;
        this.errorMessage = errorMessage;
    }

    public @Nullable Status getStatus() {
        return status;
    }

    public @Nullable String getUser() {
        return user;
    }

    public @Nullable String getErrorMessage() {
        return errorMessage;
    }

    /** Ok or MaybeOk with a user. */
    public boolean isSignedIn() {
        // Example: status Ok with a null user is not signed in, while MaybeOk with a user is. A
        // null status is never signed in.
        return (status == Status.Ok || status == Status.MaybeOk) && user != null;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern test also returns false for null.
        if (!(o instanceof AuthStatusResult other)) return false;
        // status is an enum, so == compares it. The other two fields may be null, so they go
        // through Objects.equals.
        return status == other.status && Objects.equals(user, other.user) && Objects.equals(errorMessage, other.errorMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, user, errorMessage);
    }

    @Override
    public String toString() {
        // Prints only status and user; errorMessage is left out.
        return "AuthStatusResult(status=" + status + ", user=" + user + ")";
    }
}
