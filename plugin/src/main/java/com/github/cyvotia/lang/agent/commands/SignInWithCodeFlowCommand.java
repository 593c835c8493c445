/*
 * Request for the agent's signInWithCodeFlow method, answered with an AuthStatusResult; options
 * and scopes are both optional.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
@AllArgsConstructor
public class SignInWithCodeFlowCommand implements JsonRpcCommand<AuthStatusResult> {

    @SerializedName("options")
    @Nullable
    Map<String, Object> options;

    @SerializedName("scopes")
    @Nullable
    List<String> scopes;

    /**
     * Sends neither options nor scopes, leaving both null.
     */
    public SignInWithCodeFlowCommand() {
        this(null, null);
    }

    @NotNull
    @Override
    public String getCommandName() {
        return "signInWithCodeFlow";
    }

    @NotNull
    @Override
    public Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
