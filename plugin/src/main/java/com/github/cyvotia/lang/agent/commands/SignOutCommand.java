package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Signs the user out of the agent; the answer is the new sign-in state.
 */
public class SignOutCommand implements JsonRpcCommand<AuthStatusResult> {
    @Override
    public @NotNull String getCommandName() {
        return "signOut";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
