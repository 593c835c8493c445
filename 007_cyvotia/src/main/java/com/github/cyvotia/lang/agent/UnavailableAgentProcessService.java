/*
 * Serves as the inert agent service that RestartableCopilotAgentProcessService installs when no
 * agent can run: after a constructor failure, after disposal, after too many restarts or after an
 * initialization exception. Commands get a rejected promise, while notifications, responses and
 * listener registrations are only logged at debug level together with the cause. The lifecycle
 * methods do nothing, and isRunning always reports false.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.google.gson.JsonObject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promises;

final class UnavailableAgentProcessService implements CopilotAgentProcessServiceEx {
  private static final Logger LOG = Logger.getInstance(UnavailableAgentProcessService.class);
  /**
   * This is the reason text supplied by the caller. It is included in every debug line so the logs
   * show which path produced the stub.
   */
  private final String cause;

  public UnavailableAgentProcessService(@NotNull String cause) {
    this.cause = cause;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public void startNotify() {
    // do nothing
  }

  @Override
  public @NotNull <T> CancellablePromise<T> executeCommand(
      @NotNull JsonRpcCommand<T> command,
      @Nullable JsonObject additionalProperties
  ) {
    LOG.debug("agent service is unavailable: " + cause + ", command: " + command);
    // Returning a rejected promise instead of throwing lets callers' existing promise error
    // handling deal with the missing agent.
    return Promises.rejectedCancellablePromise("service is unavailable");
  }

  @Override
  public void executeNotification(
      @NotNull JsonRpcNotification notification,
      @Nullable JsonObject paramsOverride
  ) {
    LOG.debug("agent service is unavailable: " + cause + ", notification: " + notification);
  }

  @Override
  public void addNotificationListener(
      @NotNull Disposable parentDisposable,
      @NotNull JsonRpcNotificationListener listener
  ) {
    // The listener is neither stored nor called, so it never receives anything from this stub.
    LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
  }

  @Override
  public <I, O> void addRequestListener(
      @NotNull String lspCommand,
      @NotNull JsonRpcRequestListener<I, O> listener
  ) {
    LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
  }

  @Override
  public void executeResponse(@NotNull JsonRpcClientResponse response) {
    LOG.debug("agent service is unavailable and unable to execute a response: " + cause);
  }

  @Override
  public void initialize(@NotNull Collection<JsonRpcNotificationListener> listeners) {
    // do nothing
  }

  @Override
  public boolean isShutdown() {
    // Nothing here is ever shut down, so the isShutdown checks that guard restarts do not apply.
    // isRunning is what reports this stub as inactive.
    return false;
  }

  @Override
  public void shutdown() {
    // do nothing
  }

  @Override
  public void flush() {
    // do nothing
  }
}
