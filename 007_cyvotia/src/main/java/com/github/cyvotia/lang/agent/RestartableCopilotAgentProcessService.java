/*
 * Keeps one long-lived agent service in front of a replaceable agent-process delegate, so callers
 * hold a single object while the real agent is shut down and recreated after it crashes. Each
 * public call reads the current delegate under a lock and forwards to it. Listeners are wrapped so
 * that messages from a delegate that has since been replaced are dropped or refused. A crash
 * reported through onRestartException raises the shared restartAttempts counter and calls
 * forceRestart, while a successful command or notification resets the counter to zero. Once ten
 * restarts have been reached, or on disposal, the delegate becomes an
 * UnavailableAgentProcessService stub.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.github.cyvotia.telemetry.ErrorReportService;
import com.github.cyvotia.telemetry.TelemetryService;
import com.github.cyvotia.util.LoggerUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.messages.MessageBus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;

public class RestartableCopilotAgentProcessService implements CopilotAgentProcessService, Disposable {
  private static final Logger LOG = Logger.getInstance(RestartableCopilotAgentProcessService.class);
  /**
   * Shared with every BaseDelegateImplementation created here. Each crash-driven restart
   * increments it and each successful command or notification sets it back to 0.
   * setNewDelegateLocked reads it to choose between a new agent and the stub.
   */
  protected final @NotNull AtomicInteger restartAttempts = new AtomicInteger();
  /**
   * Guards every read and replacement of delegate, so getDelegate never returns an instance that
   * forceRestart or dispose is halfway through swapping.
   */
  private final Object lock = new Object();
  private @NotNull CopilotAgentProcessServiceEx delegate;

  public RestartableCopilotAgentProcessService() {
    try {
      // The first agent starts with an attempt count of 0. If creating or starting it throws, the
      // service falls back to the stub and reports the error, so the constructor itself never
      // fails.
      delegate = createInitializedDelegate(0);
      delegate.startNotify();
    } catch (Exception e) {
      delegate = new UnavailableAgentProcessService("error in constructor");
      ErrorReportService.getInstance()
          .reportException(e, Collections.emptyMap(), 0);
    }
  }

  @Override
  public boolean isRunning() {
    return getDelegate().isRunning();
  }

  @Override
  public @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
    return getDelegate().executeCommand(command);
  }

  @Override
  public @NotNull <T> CancellablePromise<T> executeCommand(
      @NotNull JsonRpcCommand<T> command,
      @Nullable JsonObject additionalProperties
  ) {
    return getDelegate().executeCommand(command, additionalProperties);
  }

  @Override
  public void executeResponse(@NotNull JsonRpcClientResponse response) {
    getDelegate().executeResponse(response);
  }

  @Override
  public void executeNotification(@NotNull JsonRpcNotification notification) {
    getDelegate().executeNotification(notification);
  }

  @Override
  public void executeNotification(
      @NotNull JsonRpcNotification notification,
      @Nullable JsonObject paramsOverride
  ) {
    getDelegate().executeNotification(notification, paramsOverride);
  }

  @Override
  public void addNotificationListener(
      @NotNull Disposable parentDisposable,
      @NotNull JsonRpcNotificationListener listener
  ) {
    // The delegate is read once so the wrapper and the registration refer to the same instance.
    // Listeners added here are not added again to a replacement delegate; only those in
    // initializeDelegate are set up for each new agent.
    CopilotAgentProcessServiceEx currentDelegate = getDelegate();
    var boundWrapper = new BoundJsonRpcNotificationListener(currentDelegate, listener);
    currentDelegate.addNotificationListener(parentDisposable, boundWrapper);
  }

  @Override
  public <I, O> void addRequestListener(
      @NotNull String lspCommand,
      @NotNull JsonRpcRequestListener<I, O> listener
  ) {
    CopilotAgentProcessServiceEx currentDelegate = getDelegate();
    JsonRpcRequestListener<I, O> boundWrapper = new JsonRpcRequestListener<>() {
      @Override
      public @NotNull Promise<O> handleMessage(@NotNull I request) {
        // Requests that arrive from a delegate that is no longer current fail instead of being
        // handled by the listener.
        if (currentDelegate != getDelegate()) {
          throw new RuntimeException("Agent is shutting down");
        }
        return listener.handleMessage(request);
      }

      @Override
      public Class<I> getRequestType() {
        return listener.getRequestType();
      }

      @Override
      public Class<O> getResponseType() {
        return listener.getResponseType();
      }
    };
    currentDelegate.addRequestListener(lspCommand, boundWrapper);
  }

  @Override
  public void dispose() {
    // The finally block installs the stub even if shutdown throws, so later calls get rejected
    // promises or debug logs instead of reaching a stopped agent.
    synchronized (lock) {
      try {
        delegate.shutdown();
      } finally {
        delegate = new UnavailableAgentProcessService("disposed");
      }
    }
  }

  @TestOnly
  protected @NotNull CopilotAgentProcessServiceEx getDelegate() {
    synchronized (lock) {
      return delegate;
    }
  }

  /* Implementation */
  protected void forceRestart() {
    // Runs when a delegate reports a crash. Shutdown happens first, and the replacement in finally
    // happens even if shutdown throws, all under the lock so that no caller sees the old delegate
    // in between.
    synchronized (lock) {
      try {
        delegate.shutdown();
      } finally {
        setNewDelegateLocked();
      }
    }
  }

  protected @NotNull CopilotAgentProcessServiceEx createInitializedDelegate(int restartAttempts) throws Exception {
    BaseDelegateImplementation delegate = new BaseDelegateImplementation(restartAttempts);
    initializeDelegate(delegate);
    return delegate;
  }

  /**
   * The three built-in notification listeners are each bound to this specific delegate before
   * being passed to initialize, so a replaced agent's late messages are ignored. The show-message
   * handler is registered without such a wrapper.
   */
  protected void initializeDelegate(BaseDelegateImplementation delegate) {
    BoundJsonRpcNotificationListener wrappedStatusListener = new BoundJsonRpcNotificationListener(delegate, new StatusChangeNotificationListener());
    BoundJsonRpcNotificationListener wrappedFeatureFlagsListener = new BoundJsonRpcNotificationListener(delegate, new FeatureFlagsChangeNotificationListener());
    BoundJsonRpcNotificationListener wrappedLogListener = new BoundJsonRpcNotificationListener(delegate, new LogMessageNotificationListener());
    delegate.initialize(List.of(
        wrappedStatusListener,
        wrappedFeatureFlagsListener,
        wrappedLogListener
    ));
    delegate.addRequestListener("window/showMessageRequest", new ShowMessageRequestHandler());
  }

  /**
   * Replaces {@link #delegate} with a new agent, or with an unavailable one after too many restarts.
   * Must be called while holding {@link #lock}.
   *
   * @see #forceRestart()
   */
  private void setNewDelegateLocked() {
    // The counter is read once, so the choice of delegate and the notification sent both use the
    // same value. For example, the tenth crash in a row without a successful call gives attempts =
    // 10, which installs the stub and later publishes AgentBroken.
    int attempts = restartAttempts.get();
    try {
      if (attempts >= 10) {
        delegate = new UnavailableAgentProcessService("too many restarts");
      } else {
        try {
          delegate = createInitializedDelegate(attempts);
        } catch (Exception e) {
          LoggerUtil.errorAndSecureTelemetry(LOG, "error initializing agent", e);
          delegate = new UnavailableAgentProcessService("exception");
        }
      }
    } finally {
      // This runs in finally, so whatever ended up in delegate, a new agent or a stub, is started
      // and the restart notification is still scheduled.
      var current = delegate;
      current.startNotify();
      // the notifications are sent on a background thread
      ApplicationManager.getApplication().executeOnPooledThread(() -> sendRestartNotifications(attempts));
    }
  }

  @RequiresBackgroundThread
  private static void sendRestartNotifications(int attempts) {
    // Below 10 an ordinary restart event is published; exactly 10 logs a warning, records
    // telemetry and marks the agent broken once; any higher value only logs at debug level.
    if (attempts < 10) {
      MessageBus bus = ApplicationManager.getApplication().getMessageBus();
      bus.syncPublisher(CopilotAgentProcessStatusListener.TOPIC).onAgentProcessRestart();
    } else if (attempts == 10) {
      LOG.warn("too many restart attempts");
      TelemetryService.getInstance().track(
          "editor.intellij.tooManyAgentRestarts",
          Map.of(
              "maxAttempts",
              String.valueOf(10)
          )
      );
      CopilotStatusService.notifyApplication(CopilotStatus.AgentBroken);
    } else {
      LOG.debug("too many restart attempts");
    }
  }

  /**
   * Fills in the hooks of CopilotAgentProcessServiceImpl. The after-hooks reset the shared counter
   * on success, and the crash hook drives the restart.
   */
  protected class BaseDelegateImplementation extends CopilotAgentProcessServiceImpl {
    public BaseDelegateImplementation(int restartAttempts) throws ExecutionException {
      super(restartAttempts);
    }

    @Override
    void beforeCommand(@NotNull JsonRpcCommand<?> command) {
      // do nothing
    }

    @Override
    void afterCommand(@NotNull JsonRpcCommand<?> command) {
      // Once this delegate has been shut down, its late completions must not reset the counter
      // that the replacement relies on.
      if (isShutdown()) {
        // do not reset the counter
        return;
      }
      // a successful command resets the restart counter
      restartAttempts.set(0);
    }

    @Override
    void beforeNotification(@NotNull JsonRpcNotification notification) {
      // do nothing
    }

    @Override
    void afterNotification(@NotNull JsonRpcNotification notification) {
      if (isShutdown()) {
        // do not reset the counter
        return;
      }
      // a successful notification resets the restart counter
      restartAttempts.set(0);
    }

    @Override
    void beforeResponse(@NotNull JsonRpcClientResponse response) {
      // do nothing
    }

    @Override
    void onRestartException(
        @NotNull Exception exception,
        @NotNull String commandName,
        @NotNull String recentOutput,
        @Nullable Integer exitCode
    ) {
      // A termination that follows shutdown, for example from dispose or forceRestart, is expected
      // and must not start another restart or count as a crash.
      if (isShutdown()) {
        // if the caller has prematurely shut the instance down,
        // then no restart is needed
        return;
      }
      // The increment comes before forceRestart so the new delegate is built with the updated
      // count. For example, a third consecutive crash passes 3 to createInitializedDelegate.
      restartAttempts.incrementAndGet();
      try {
        forceRestart();
      } finally {
        // This sits in finally so the crash, with the agent's recent output attached, is logged
        // even if the restart throws.
        Attachment[] attachments = {new Attachment("agent-output.txt", recentOutput)};
        String message = "Copilot Agent terminated unexpectedly. Exit code: " + exitCode;
        LoggerUtil.errorAndSecureTelemetry(LOG, message, new RuntimeException(message, exception), attachments);
      }
    }
  }

  private class BoundJsonRpcNotificationListener implements JsonRpcNotificationListener {
    private final CopilotAgentProcessService associatedService;
    private final JsonRpcNotificationListener delegate;

    private BoundJsonRpcNotificationListener(
        @NotNull CopilotAgentProcessService associatedService,
        @NotNull JsonRpcNotificationListener delegate
    ) {
      this.delegate = delegate;
      this.associatedService = associatedService;
    }

    @Override
    public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
      // Returning false marks a message from a replaced delegate as unhandled instead of passing
      // it to the wrapped listener.
      if (associatedService != getDelegate()) {
        LOG.debug("JSON-RPC listener called for shutdown agent: " + name + ", message: " + message);
        return false;
      }
      return delegate.handleMessage(name, message);
    }
  }
}
