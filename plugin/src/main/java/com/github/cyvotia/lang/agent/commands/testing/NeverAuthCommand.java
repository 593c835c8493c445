/*
 * Same shape as the alwaysAuth request but sent as testing/neverAuth: one int testingCtx field
 * serialized by Gson, with a String reply type.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class NeverAuthCommand implements JsonRpcCommand<String> {
    @SerializedName("testingCtx")
    int testingCtx;

    @Override
    @NotNull
    public String getCommandName() {
        return "testing/neverAuth";
    }

    @Override
    @NotNull
    public Class<String> getResponseType() {
        return String.class;
    }
}
