/*
 * Keeps one replaceable process-service delegate behind a lock and forwards every call to
 * whichever delegate is current. When a delegate reports an unexpected termination, the shared
 * counter goes up and forceRestart shuts that delegate down and swaps in a fresh one, or an
 * UnavailableAgentProcessService once the counter reaches the limit. Any command or notification
 * that completes on a live delegate resets the counter to zero. Restart events are published on a
 * pooled thread after each swap. Listeners are tied to the delegate that was current when they
 * were registered.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.github.cyvotia.telemetry.ErrorReportService;
import com.github.cyvotia.telemetry.TelemetryService;
import com.github.cyvotia.util.IntegrationTestMockProvider;
import com.github.cyvotia.util.LoggerUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;

/**
 * The main Copilot Agent service. Uses delegation pattern to allow for service restarts.
 */
public class RestartableCopilotAgentProcessService implements CopilotAgentProcessService, Disposable {
    private static final Logger LOG = Logger.getInstance(RestartableCopilotAgentProcessService.class);
    /**
     * Crash count at which no new process is started: reaching exactly 10 reports a broken agent
     * once, and higher counts are only logged at debug level.
     */
    static final int MAX_RESTART_ATTEMPTS = 10;

    /**
     * Shared by every delegate through the inner classes below: it is incremented on each crash
     * and reset to 0 after any successful command or notification.
     */
    protected final @NotNull AtomicInteger restartAttempts = new AtomicInteger();

    /**
     * Guards every read and every swap of the delegate, so each call sees a fully built delegate.
     */
    private final Object lock = new Object();
    /**
     * Never null once the constructor has run, because each failure path assigns an unavailable
     * service instead.
     */
    private @NotNull CopilotAgentProcessServiceEx delegate;

    /**
     * Volatile because getConfigurer reads it without the lock. It is null while a delegate is
     * being built and stays null if building fails.
     */
    protected volatile @Nullable CopilotAgentProcessServiceConfigurer configurer;

    public RestartableCopilotAgentProcessService() {
        initialize();
    }

    public void initialize() {
        synchronized (lock) {
            try {
                // A repeated initialize stops the earlier process first, so two agents never run
                // under one service.
                if (delegate != null) delegate.shutDownSilently();
                // The new delegate is given an attempt count of 0 whatever the shared counter
                // holds.
                delegate = createInitializedDelegate(0);
            } catch (Exception e) {
                //this should not happen if nothing is broken, but if it is, we shouldn't affect other things
                delegate = new UnavailableAgentProcessService("error in constructor");
                ErrorReportService.getInstance().reportException(e, Collections.emptyMap(), 0);
            }
        }
    }

    @RequiresBackgroundThread
    private static void sendRestartNotifications(int attempts) {
        // Example: with attempts 3 a restart event goes out; with attempts 10 the code warns,
        // sends telemetry and sets AgentBroken; with 11 or more it only logs at debug level.
        if (attempts < MAX_RESTART_ATTEMPTS) {
            MessageBus bus = ApplicationManager.getApplication().getMessageBus();
            bus.syncPublisher(CopilotAgentProcessStatusListener.TOPIC).onAgentProcessRestart();
        } else if (attempts == MAX_RESTART_ATTEMPTS) {
            LOG.warn("too many restart attempts");
            TelemetryService.getInstance().track("editor.intellij.tooManyAgentRestarts", Map.of("maxAttempts", String.valueOf(MAX_RESTART_ATTEMPTS)));
            CopilotStatusService.notifyApplication(CopilotStatus.AgentBroken);
        } else {
            LOG.debug("too many restart attempts");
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
    public void executeResponse(@NotNull JsonRpcClientResponse response) {
        getDelegate().executeResponse(response);
    }

    @Override
    public void executeNotification(@NotNull JsonRpcNotification notification) {
        getDelegate().executeNotification(notification);
    }

    @Override
    public void addNotificationListener(@NotNull Disposable parentDisposable, @NotNull JsonRpcNotificationListener listener) {
        // No matter if we disconnect from this process service or not, we want to disconnect the listener when the service disposes.
        // However, we only want to deliver agent -> client messages which came from a certain process.

        CopilotAgentProcessServiceEx currentDelegate = getDelegate();
        BoundJsonRpcNotificationListener boundWrapper = new BoundJsonRpcNotificationListener(currentDelegate, listener, LOG);

        currentDelegate.addNotificationListener(parentDisposable, boundWrapper);
    }

    @Override
    public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
        // register a listener to exactly the current delegate
        // restarted delegates won't accept requests, this is not allowed

        CopilotAgentProcessServiceEx currentDelegate = getDelegate();
        JsonRpcRequestListener<I, O> boundWrapper = new JsonRpcRequestListener<>() {
            @Override
            public @NotNull Promise<O> handleMessage(@NotNull I request) {
                // An identity check: after a restart or dispose, getDelegate returns a different
                // object, so a request arriving through an old process throws instead of being
                // answered.
                if (currentDelegate != getDelegate()) {
                    throw new RuntimeException("Agent is shutting down");
                }

                return listener.handleMessage(request);
            }

            @Override
            public Type getRequestType() {
                return listener.getRequestType();
            }

            @Override
            public Type getResponseType() {
                return listener.getResponseType();
            }
        };

        // The wrapper is added only to this delegate, so a delegate created by a later restart has
        // no such listener unless one is added again.
        currentDelegate.addRequestListener(lspCommand, boundWrapper);
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            try {
                delegate.shutdown();
            } finally {
                // Runs in finally so the old delegate is replaced even if its shutdown throws, and
                // every later call is then rejected.
                delegate = new UnavailableAgentProcessService("disposed");
            }
        }
    }

    @TestOnly @NotNull
    protected CopilotAgentProcessServiceEx getDelegate() {
        synchronized (lock) {
            return delegate;
        }
    }

    protected void forceRestart() {
        synchronized (lock) {
            try {
                // Runs from a delegate's crash hook; the lock is reentrant, so the restart
                // completes on the crashing thread.
                delegate.shutdown();
            } finally {
                // In finally so a failing shutdown still leads to a replacement delegate.
                setNewDelegateLocked();
            }
        }
    }

    protected @NotNull CopilotAgentProcessServiceEx createInitializedDelegate(int restartAttempts) throws Exception {
        // Cleared first so a constructor that throws does not leave a configurer pointing at the
        // previous delegate.
        configurer = null;
        BaseDelegateImplementation delegate;
        // Integration test runs get the subclass that can answer commands from mocks.
        if (CopilotPlugin.isIntegrationTestRun()) {
            delegate = new IntegrationTestDelegateImplementation(restartAttempts);
        } else {
            delegate = new BaseDelegateImplementation(restartAttempts);
        }
        configurer = new CopilotAgentProcessServiceConfigurer(delegate, LOG);
        return delegate;
    }

    private void setNewDelegateLocked() {
        // Reads the counter once, so the limit check and the notification use the same value.
        final int attempts = restartAttempts.get();
        try {
            // Example: the tenth consecutive crash raises the counter from 9 to 10, so no new
            // process starts and the service becomes unavailable.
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
            //should not block; we should not associate service state change with sending notifications linearly
            ApplicationManager.getApplication().executeOnPooledThread(() -> sendRestartNotifications(attempts));
        }
    }

    /**
     * Null while a delegate is being built or after building failed.
     */
    public @Nullable CopilotAgentProcessServiceConfigurer getConfigurer() {
        return configurer;
    }

    /**
     * Overrides the process-service hooks: it resets the shared counter after commands and
     * notifications and triggers a restart when a crash is reported.
     */
    protected class BaseDelegateImplementation extends CopilotAgentProcessServiceImpl {
        public BaseDelegateImplementation(int restartAttempts) throws ExecutionException {super(restartAttempts);}

        @Override
        void beforeCommand(@NotNull JsonRpcCommand<?> command) {
        }

        @Override
        void afterCommand(@NotNull JsonRpcCommand<?> command) {
            // Once this delegate has been shut down it no longer touches the shared counter, which
            // may now belong to a newer delegate.
            if (isShutdown()) return;

            // A completed call shows the process is alive, so counting of consecutive crashes
            // starts over.
            restartAttempts.set(0);
        }

        @Override
        void beforeNotification(@NotNull JsonRpcNotification notification) {
        }

        @Override
        void afterNotification(@NotNull JsonRpcNotification notification) {
            if (isShutdown()) return;

            restartAttempts.set(0);
        }

        @Override
        void beforeResponse(@NotNull JsonRpcClientResponse response) {
        }

        @Override
        void onRestartException(@NotNull Exception exception, @NotNull String commandName, @NotNull String recentOutput, @Nullable Integer exitCode) {
            // Once this delegate has been shut down, a crash report neither counts nor restarts
            // anything.
            if (isShutdown()) return;

            // Incremented before forceRestart so setNewDelegateLocked sees the new count.
            restartAttempts.incrementAndGet();

            try {
                forceRestart();
            } finally {
                // Reported in finally so the crash, exit code and recent process output are logged
                // even if the restart itself throws.
                Attachment[] attachments = {
                        new Attachment("agent-output.txt", recentOutput)
                };

                LoggerUtil.errorAndSecureTelemetry(LOG, "Copilot Agent terminated unexpectedly. Exit code: " + exitCode,
                        new RuntimeException("Copilot Agent terminated unexpectedly. Exit code: " + exitCode, exception), attachments);
            }
        }
    }

    protected class IntegrationTestDelegateImplementation extends BaseDelegateImplementation {
        private final IntegrationTestMockProvider mockProvider = new IntegrationTestMockProvider();

        public IntegrationTestDelegateImplementation(int restartAttempts) throws ExecutionException {super(restartAttempts);}

        @Override
        protected @NotNull <T> AsyncPromise<T> executeCommand(@NotNull JsonRpcCommand<T> command, int nextRequestId) {
            // A mocked response comes back as an already-resolved promise; with no mock, the
            // command goes to the real process.
            T mockResponse = mockProvider.tryGetMockResponse(command);
            if (mockResponse != null) {
                LOG.info("Integration test: returning mock for " + command.getCommandName());
                AsyncPromise<T> promise = new AsyncPromise<>();
                promise.setResult(mockResponse);
                return promise;
            }

            return super.executeCommand(command, nextRequestId);
        }
    }
}
