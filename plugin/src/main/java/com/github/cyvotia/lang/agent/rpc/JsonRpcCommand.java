/*
 * Describes a JSON-RPC command by its method name and expected response class.
 */
package com.github.cyvotia.lang.agent.rpc;

import org.jetbrains.annotations.NotNull;

public interface JsonRpcCommand<T> {

    @NotNull String getCommandName();

    @NotNull Class<T> getResponseType();
}
