/*
 * An inert implementation of the process-service interface, used when no agent process is
 * available. Each operation does nothing beyond a debug log that includes the cause. Commands come
 * back as rejected promises and initialize fails at once, so callers get an error rather than a
 * promise that never settles.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promises;

final class UnavailableAgentProcessService implements CopilotAgentProcessServiceEx {
    private static final Logger LOG = Logger.getInstance(UnavailableAgentProcessService.class);

    /**
     * Text passed in by whoever created this instance, such as "disposed" or "too many restarts",
     * and repeated in every log line.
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

    }

    @Override
    public @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
        LOG.debug("agent service is unavailable: " + cause + ", command: " + command);
        // Returns an already-rejected promise, so the caller's error handling runs immediately.
        return Promises.rejectedCancellablePromise("service is unavailable");
    }
    @Override
    public void executeNotification(@NotNull JsonRpcNotification notification) {
        // The notification is dropped.
        LOG.debug("agent service is unavailable: " + cause + ", notification: " + notification);
    }
    @Override
    public void addNotificationListener(@NotNull Disposable parentDisposable, @NotNull JsonRpcNotificationListener listener) {
        // The listener is not kept, so it never receives anything from this service.
        LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
    }
    @Override
    public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
        LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
    }
    @Override
    public void executeResponse(@NotNull JsonRpcClientResponse response) {
        LOG.debug("agent service is unavailable and unable to execute a response: " + cause);
    }
    @Override
    public @NotNull AsyncPromise<InitializationStatus> initialize(@NotNull Collection<JsonRpcNotificationListener> listeners) {
        LOG.debug("agent service is unavailable and unable to initialize: " + cause);
        AsyncPromise<InitializationStatus> promise = new AsyncPromise<>();
        // An already-failed promise, so code waiting on initialization sees the error at once.
        promise.setError("service is unavailable");
        return promise;
    }
    @Override
    public boolean isShutdown() {
        // Reports not shut down, and isRunning above reports not running.
        return false;
    }
    @Override
    public void shutdown() {

    }
    @Override
    public void flush() {

    }
}
