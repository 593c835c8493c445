package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.CancellablePromise;

/**
 * The plugin's link to the agent process: requests, notifications and answers to the agent's own
 * requests, over JSON-RPC.
 */
public interface CopilotAgentProcessService {

    static @NotNull CopilotAgentProcessService getInstance() {
        return ApplicationManager.getApplication().getService(CopilotAgentProcessService.class);
    }

    boolean isRunning();

    @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command);

    void executeResponse(@NotNull JsonRpcClientResponse response);

    void executeNotification(@NotNull JsonRpcNotification notification);

    /**
     * The listener gets every notification of the agent until parentDisposable is disposed.
     */
    void addNotificationListener(@NotNull Disposable parentDisposable, @NotNull JsonRpcNotificationListener listener);

    /**
     * The listener answers the agent's requests of the given method.
     */
    <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener);
}
