/*
 * Immutable request named testing/alwaysAuth whose only payload is the int testingCtx under the
 * same JSON key; the reply type is a plain String.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class AlwaysAuthCommand implements JsonRpcCommand<String> {
    @SerializedName("testingCtx")
    int testingCtx;

    @Override
    @NotNull
    public String getCommandName() {
        return "testing/alwaysAuth";
    }

    @Override
    @NotNull
    public Class<String> getResponseType() {
        return String.class;
    }
}
