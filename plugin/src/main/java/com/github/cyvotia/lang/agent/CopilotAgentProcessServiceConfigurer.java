/*
 * Gathers listeners before startup and passes them to a delegate service when initialization runs.
 * Notification listeners are wrapped with the delegate and logger as soon as they are added.
 * Request listeners are kept by command name and registered on the delegate only inside
 * initialize, just before the delegate's own initialize receives the wrapped notification
 * listeners.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;

public class CopilotAgentProcessServiceConfigurer {
    private final CopilotAgentProcessServiceEx delegate;
    private final Logger logger;

    private final List<JsonRpcNotificationListener> listeners = new ArrayList<>();
    private final Map<String, JsonRpcRequestListener<?, ?>> requestListeners = new HashMap<>();

    CopilotAgentProcessServiceConfigurer(@NotNull CopilotAgentProcessServiceEx delegate,
                                         @NotNull Logger logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    @NotNull
    CopilotAgentProcessServiceEx getDelegate() {
        return delegate;
    }

    public void withNotificationListener(JsonRpcNotificationListener listener) {
        listeners.add(new BoundJsonRpcNotificationListener(delegate, listener, logger));
    }

    public void withRequestListener(String lspCommand, JsonRpcRequestListener<?, ?> listener) {
        // A second listener for the same command replaces the earlier one, because map put
        // overwrites the existing entry.
        requestListeners.put(lspCommand, listener);
    }

    @NotNull
    public AsyncPromise<InitializationStatus> initialize() {
        // Registration order follows HashMap iteration, not the order in which withRequestListener
        // was called.
        for (Map.Entry<String, JsonRpcRequestListener<?, ?>> entry : requestListeners.entrySet()) {
            delegate.addRequestListener(entry.getKey(), entry.getValue());
        }
        return delegate.initialize(listeners);
    }
}
