/*
 * Keeps an app-wide copy of the latest policy notification from the agent.
 * subscribeToCopilotPolicyChanges registers one listener that parses notifications named
 * PolicyChangedNotification.NAME and passes them to update, which wraps each in Ready. Readers
 * collect policy or read its current value. The same listener is registered again on each agent
 * restart.
 */
package com.github.cyvotia.policy

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.CopilotAgentProcessStatusListener
import com.github.cyvotia.lang.agent.notifications.PolicyChangedNotification
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.util.InitState
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The policy the agent reports ("policy/didChange"); NotInitialized until the first one arrives. */
@Service(Service.Level.APP)
class CopilotPolicyService {
    /**
     * update is the only writer; StateFlow skips emitting a value equal to the current one.
     */
    private val _policy = MutableStateFlow<InitState<PolicyChangedNotification>>(InitState.NotInitialized)
    val policy: StateFlow<InitState<PolicyChangedNotification>> = _policy

    fun update(policy: PolicyChangedNotification) {
        _policy.value = InitState.Ready(policy)
    }

    companion object {
        @JvmStatic
        fun getInstance(): CopilotPolicyService = service()
    }
}

/**
 * Keeps CopilotPolicyService up to date with the agent's policy notifications, also for agent
 * processes started after a restart, until [parent] is disposed.
 */
fun subscribeToCopilotPolicyChanges(parent: Disposable) {
    val listener = JsonRpcNotificationListener { name, message ->
        if (name != PolicyChangedNotification.NAME) return@JsonRpcNotificationListener false
        // If parsing throws, update is not reached and the previous policy stays.
        CopilotPolicyService.getInstance().update(JsonRPC.parseResponse(message, PolicyChangedNotification::class.java))
        true
    }
    CopilotAgentProcessService.getInstance().addNotificationListener(parent, listener)
    // The connection is bound to parent, so disposing it also stops re-registration.
    ApplicationManager.getApplication().messageBus.connect(parent).subscribe(
        CopilotAgentProcessStatusListener.TOPIC,
        object : CopilotAgentProcessStatusListener {
            override fun onAgentProcessRestart() {
                CopilotAgentProcessService.getInstance().addNotificationListener(parent, listener)
            }
        },
    )
}
