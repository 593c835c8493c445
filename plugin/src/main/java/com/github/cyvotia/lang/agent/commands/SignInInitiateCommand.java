package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the device flow: the agent answers with the code the user confirms at the verification address.
 */
public class SignInInitiateCommand implements JsonRpcCommand<SignInInitiateResult> {
    @Override
    public @NotNull String getCommandName() {
        return "signInInitiate";
    }

    @Override
    public @NotNull Class<SignInInitiateResult> getResponseType() {
        return SignInInitiateResult.class;
    }
}
