package com.github.cyvotia.lang.agent.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * A JSON-RPC notification sent to the agent: the object itself is serialized as the params.
 */
public interface JsonRpcNotification {

    @NotNull String getCommandName();
}
