/*
 * Abstract JSON-RPC request for the workspace/executeCommand method. Gson writes the command name
 * and its argument list under the keys "command" and "arguments", and the reply is taken as an
 * untyped Object, so subclasses inherit both the method name and the response type.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * Execute a command in the workspace
 */
@AllArgsConstructor
public abstract class WorkspaceExecuteCommand implements JsonRpcCommand<Object> {
    @SerializedName("command")
    @Getter @NotNull String command;

    @SerializedName("arguments")
    @Getter @NotNull List<?> arguments;

    @Override
    public @NotNull String getCommandName() {
        return "workspace/executeCommand";
    }

    @Override
    public @NotNull Class<Object> getResponseType() {
        return Object.class;
    }
}
