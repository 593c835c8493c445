package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finishes the device flow of the given code; the answer is the new sign-in state.
 */
public class SignInConfirmCommand implements JsonRpcCommand<AuthStatusResult> {
    @SerializedName("userCode")
    private final @Nullable String userCode;

    public SignInConfirmCommand(@Nullable String userCode) {
        this.userCode = userCode;
    }

    @Override
    public @NotNull String getCommandName() {
        return "signInConfirm";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
