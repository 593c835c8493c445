/*
 * Request named testing/useTestingToken with testingCtx as its sole JSON field and a String reply;
 * like the other testing requests it is an immutable Lombok value.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class UseTestingTokenCommand implements JsonRpcCommand<String> {
    @SerializedName("testingCtx")
    int testingCtx;

    @Override
    @NotNull
    public String getCommandName() {
        return "testing/useTestingToken";
    }

    @Override
    @NotNull
    public Class<String> getResponseType() {
        return String.class;
    }
}
