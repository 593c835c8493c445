package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for {@link JsonRpcNotificationListener} that is bound to the
 * {@link CopilotAgentProcessServiceEx} that it belongs to.
 * <p/>
 * The listener will not be called if the service is already shutdown.
 */
public class BoundJsonRpcNotificationListener implements JsonRpcNotificationListener {

    private final CopilotAgentProcessServiceEx associatedService;
    private final JsonRpcNotificationListener delegate;
    private final Logger logger;

    BoundJsonRpcNotificationListener(
            @NotNull CopilotAgentProcessServiceEx associatedService,
            @NotNull JsonRpcNotificationListener delegate,
            @NotNull Logger logger) {
        this.delegate = delegate;
        this.associatedService = associatedService;
        this.logger = logger;
    }

    @Override
    public boolean handleMessage(@NotNull String method, @NotNull JsonElement params) {
        // Shutdown is checked on every message, not at construction, so a listener registered
        // earlier stops forwarding once the service shuts down.
        if (associatedService.isShutdown()) {
            logger.debug("JSON-RPC listener called for shutdown agent: " + method + ", message: " + params);
            // The delegate never sees messages arriving after shutdown; they are only logged at
            // debug level.
            return false;
        }
        return delegate.handleMessage(method, params);
    }
}
