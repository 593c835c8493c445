/*
 * Keeps one live agent process behind a fixed service front and replaces it with a fresh one when
 * the current process dies. Every public call reads the current delegate under a lock and forwards
 * the call to it. A crash reported through the delegate's onRestartException hook raises a shared
 * attempt counter and rebuilds the delegate through forceRestart, and each finished command or
 * notification resets that counter to zero. When the counter reaches the limit, when construction
 * fails, or on dispose, the delegate becomes an UnavailableAgentProcessService. Listeners are
 * wrapped so that callbacks from a replaced delegate are dropped.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.chat.conversation.agent.rpc.notification.ConversationPreconditionsNotificationListener;
import com.github.cyvotia.fetch.FetchCancelHandler;
import com.github.cyvotia.fetch.FetchDisconnectAllHandler;
import com.github.cyvotia.fetch.FetchRequestHandler;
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
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;

/**
 * Agent process service that restarts the agent process when it terminates
 * unexpectedly, up to a maximum number of attempts.
 */
public class RestartableCopilotAgentProcessService implements CopilotAgentProcessService, Disposable {

    private static final Logger LOG = Logger.getInstance(RestartableCopilotAgentProcessService.class);
    /**
     * Restarts are allowed only while the counter is below this value. With 10, the tenth crash in
     * a row with no finished command or notification between them gives an unavailable service
     * instead of a new process.
     */
    private static final int MAX_RESTART_ATTEMPTS = 10;
    /**
     * Guards every read and write of delegate, so a restart or dispose swaps it atomically for
     * callers of getDelegate.
     */
    private final Object lock = new Object();

    @NotNull
    protected final AtomicInteger restartAttempts = new AtomicInteger();

    @NotNull
    private CopilotAgentProcessServiceEx delegate;

    /**
     * Instantiate RestartableCopilotAgentProcessService. In case of error the
     * service will be in UnavailableAgentProcessService mode.
     */
    public RestartableCopilotAgentProcessService() {
        // If creating or starting the first process fails, the service is left in unavailable mode
        // instead of throwing from the constructor, and the exception is reported.
        try {
            delegate = createInitializedDelegate(0);
            delegate.startNotify();
        } catch (Exception e) {
            delegate = new UnavailableAgentProcessService("error in constructor");
            ErrorReportService.getInstance().reportException(e, Collections.emptyMap(), 0);
        }
    }

    @Override
    public boolean isRunning() {
        return getDelegate().isRunning();
    }

    @NotNull
    @Override
    public <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
        return getDelegate().executeCommand(command);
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
    public void addNotificationListener(@NotNull Disposable parentDisposable,
            @NotNull JsonRpcNotificationListener listener) {
        // The wrapper is bound to the delegate that is current at this moment and is registered
        // only there. A later restart builds a new delegate that carries only the built-in
        // listeners from initializeDelegate.
        CopilotAgentProcessServiceEx currentDelegate = getDelegate();
        BoundJsonRpcNotificationListener boundWrapper = new BoundJsonRpcNotificationListener(currentDelegate, listener);
        currentDelegate.addNotificationListener(parentDisposable, boundWrapper);
    }

    @Override
    public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
        CopilotAgentProcessServiceEx currentDelegate = getDelegate();
        JsonRpcRequestListener<I, O> boundWrapper = new JsonRpcRequestListener<I, O>() {
            @Override
            public @NotNull Promise<O> handleMessage(@NotNull I request) {
                if (currentDelegate != getDelegate()) {
                    // this can happen is there was restart/shutdown between handleMessage was
                    // called and when it returns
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

    /**
     * Shutdown copilot agent process. executeCommand, executeResponse,
     * executeNotification will throw errors after this method called. isRunning
     * will return false.
     */
    @Override
    public void dispose() {
        synchronized (lock) {
            try {
                // The finally block installs the unavailable service even if shutdown throws, so
                // no later call reaches the old process.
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

    /**
     * Shuts down the current process and then, however shutdown ends, installs a replacement
     * chosen from restartAttempts; onRestartException sets the counter before calling this.
     */
    protected void forceRestart() {
        synchronized (lock) {
            try {
                delegate.shutdown();
            } finally {
                setNewDelegateLocked();
            }
        }
    }

    /**
     * Builds a new process wrapper and registers the built-in listeners and handlers on it. The
     * caller must still call startNotify, as the constructor and setNewDelegateLocked do.
     */
    protected @NotNull CopilotAgentProcessServiceEx createInitializedDelegate(
            @SuppressWarnings("SameParameterValue") int restartAttempts) throws Exception {
        var delegate = new BaseDelegateImplementation(restartAttempts);
        initializeDelegate(delegate);
        return delegate;
    }

    protected void initializeDelegate(BaseDelegateImplementation delegate) {
        // Each built-in listener is bound to this delegate, so after a restart, messages from the
        // old process no longer reach the listener code.
        var wrappedStatusListener = new BoundJsonRpcNotificationListener(delegate,
                new StatusChangeNotificationListener());

        var wrappedFeatureFlagsListener = new BoundJsonRpcNotificationListener(delegate,
                new FeatureFlagsChangeNotificationListener());

        var wrappedLogListener = new BoundJsonRpcNotificationListener(delegate, new LogMessageNotificationListener());

        var wrappedPreconditionsListener = new BoundJsonRpcNotificationListener(delegate,
                new ConversationPreconditionsNotificationListener());

        delegate.initialize(List.of(wrappedStatusListener, wrappedFeatureFlagsListener, wrappedLogListener,
                wrappedPreconditionsListener));

        delegate.addRequestListener("window/showMessageRequest", new ShowMessageRequestHandler());
        delegate.addRequestListener("copilot/fetch", new FetchRequestHandler());
        delegate.addRequestListener("copilot/fetchCancel", new FetchCancelHandler());
        delegate.addRequestListener("copilot/fetchDisconnectAll", new FetchDisconnectAllHandler());
    }

    /**
     * Must be called with lock held. Reads the counter once, so the replacement and the
     * notification use the same value. For example, attempts 3 gives a new process created with 3
     * plus a restart event, while attempts 10 gives an unavailable service plus the broken-agent
     * report.
     */
    private void setNewDelegateLocked() {
        int attempts = restartAttempts.get();
        try {
            if (attempts >= MAX_RESTART_ATTEMPTS) {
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
            // Runs even if choosing a delegate throws, so whichever delegate is installed gets
            // startNotify and the notifications are still sent.
            var current = delegate;
            current.startNotify();

            // Handed to a pooled thread because sendRestartNotifications requires a background
            // thread and the caller still holds lock.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                sendRestartNotifications(attempts);
            });
        }
    }

    @RequiresBackgroundThread
    private static void sendRestartNotifications(int attempts) {
        // Below the limit, subscribers are told about a restart. Exactly at the limit, the failure
        // is logged and tracked and the application status becomes AgentBroken. Above the limit,
        // only a debug line is written.
        if (attempts < MAX_RESTART_ATTEMPTS) {
            final var bus = ApplicationManager.getApplication().getMessageBus();
            bus.syncPublisher(CopilotAgentProcessStatusListener.TOPIC).onAgentProcessRestart();
        } else if (attempts == MAX_RESTART_ATTEMPTS) {
            LOG.warn("too many restart attempts");

            TelemetryService
                    .getInstance()
                    .track("editor.intellij.tooManyAgentRestarts",
                            Map.of("maxAttempts", String.valueOf(MAX_RESTART_ATTEMPTS)));
            CopilotStatusService.notifyApplication(CopilotStatus.AgentBroken);
        } else {
            LOG.debug("too many restart attempts");
        }
    }

    /**
     * Concrete process service whose hooks update the outer restartAttempts counter and call
     * forceRestart on crashes.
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
            if (isShutdown()) {
                // don't reset restartAttempts if we're shutting down
                return;
            }
            // Once the base class reports a command done, the count of crashes in a row starts
            // over at zero.
            restartAttempts.set(0);
        }

        @Override
        void beforeNotification(@NotNull JsonRpcNotification notification) {
            // do nothing
        }

        @Override
        void afterNotification(@NotNull JsonRpcNotification notification) {
            if (isShutdown()) {
                // don't reset restartAttempts if we're shutting down
                return;
            }
            restartAttempts.set(0);
        }

        @Override
        void beforeResponse(@NotNull JsonRpcClientResponse response) {
            // do nothing
        }

        @Override
        void onRestartException(@NotNull Exception exception, @NotNull String commandName,
                @NotNull String recentOutput, @org.jetbrains.annotations.Nullable Integer exitCode) {
            // A crash during an intended shutdown is neither counted nor restarted.
            if (isShutdown()) {
                return;
            }

            // Incremented before forceRestart, so the replacement is built with the new count and
            // the limit is checked against it.
            restartAttempts.incrementAndGet();
            try {
                forceRestart();
            } finally {
                // report with original exception
                Attachment[] attachments = {new Attachment("agent-output.txt", recentOutput)};
                LoggerUtil.errorAndSecureTelemetry(LOG, "Copilot Agent terminated unexpectedly. Exit code: " + exitCode,
                        new RuntimeException("Copilot Agent terminated unexpectedly. Exit code: " + exitCode,
                                exception),
                        attachments);
            }
        }
    }

    /**
     * Wraps a notification listener and ties it to one delegate. It forwards a message only while
     * that delegate is still the current one; otherwise it returns false without calling the
     * wrapped listener.
     */
    private class BoundJsonRpcNotificationListener implements JsonRpcNotificationListener {

        private final CopilotAgentProcessService associatedService;
        private final JsonRpcNotificationListener delegate;

        private BoundJsonRpcNotificationListener(@NotNull CopilotAgentProcessService associatedService,
                @NotNull JsonRpcNotificationListener delegate) {
            this.delegate = delegate;
            this.associatedService = associatedService;
        }

        @Override
        public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
            if (associatedService != getDelegate()) {
                // this can happen if there was restart/shutdown between before handleMessage was
                // called and when it returns
                LOG.debug("JSON-RPC listener called for shutdown agent: " + name + ", message: " + message);
                return false;
            }
            return delegate.handleMessage(name, message);
        }
    }
}
