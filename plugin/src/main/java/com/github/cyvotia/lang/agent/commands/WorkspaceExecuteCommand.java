/*
 * Base for commands sent through workspace/executeCommand: subclasses give the command id and
 * arguments, written as command and arguments, and the response is read as a plain Object.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates the constructor taking the command and then the arguments, which subclasses
 * call through super.
 */
@AllArgsConstructor
public abstract class WorkspaceExecuteCommand implements JsonRpcCommand<Object> {

    @SerializedName("command")
    @NotNull
    @Getter
    String command;

    @SerializedName("arguments")
    @NotNull
    @Getter
    List<?> arguments;

    @NotNull
    @Override
    public String getCommandName() {
        return "workspace/executeCommand";
    }

    @NotNull
    @Override
    public Class<Object> getResponseType() {
        return Object.class;
    }
}
