/*
 * Extends the agent process service with lifecycle control: initialization with notification
 * listeners, starting notifications, shutdown and a test-only flush.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.AsyncPromise;

interface CopilotAgentProcessServiceEx extends CopilotAgentProcessService {

    @NotNull
    AsyncPromise<InitializationStatus> initialize(@NotNull Collection<JsonRpcNotificationListener> listeners);

    void startNotify();

    void shutdown();

    /**
     * Any Exception thrown by shutdown is discarded, so the caller gets no sign of failure; Errors
     * still propagate.
     */
    default void shutDownSilently() {
        try {
            shutdown();
        } catch (Exception ignored) {
        }
    }

    boolean isShutdown();

    @TestOnly
    void flush();
}
