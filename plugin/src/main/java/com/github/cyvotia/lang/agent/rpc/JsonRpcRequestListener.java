/*
 * Handles one kind of JSON-RPC request, answering asynchronously through a Promise instead of
 * blocking the caller.
 */
package com.github.cyvotia.lang.agent.rpc;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public interface JsonRpcRequestListener<I, O> {
  @NotNull Promise<O> handleMessage(@NotNull I input);

  Type getRequestType();

  Type getResponseType();
}
