/*
 * Turns the sign-in status reported by the agent GitHub service into StatusListener callbacks, and
 * defines the plugin-wide CopilotStatus states. subscribeToCopilotAuthStatus reports the current
 * status once right away. It reports again each time a message arrives on the
 * CopilotStatusListener topic, and then it reads the status afresh instead of using the message's
 * arguments. onCopilotReady wraps a plain callback so that only Ok or MaybeOk reaches it.
 */
package com.github.cyvotia.status

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.github.cyvotia.lang.agent.commands.AuthStatusResult
import com.intellij.openapi.application.ApplicationManager

private fun getAgentGitHubService(): AgentGitHubService {
    val serviceClass = GitHubService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
        ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader: ${serviceClass.classLoader}")
    // Any other implementation registered under GitHubService fails this cast with
    // ClassCastException.
    return service as AgentGitHubService
}

/**
 * A missing service, a failed cast or a null status all become NotSignedIn, so callers get a
 * status instead of an exception.
 */
private fun getCurrentStatus(): AuthStatusResult.Status = try {
    getAgentGitHubService().status.status ?: AuthStatusResult.Status.NotSignedIn
} catch (e: Throwable) {
    AuthStatusResult.Status.NotSignedIn
}

fun subscribeToCopilotAuthStatus(listener: StatusListener) {
    listener.on(getCurrentStatus())
    // The connection is neither kept nor disconnected here, so every call adds another
    // subscription.
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      CopilotStatusListener.TOPIC, CopilotStatusListener { _, _ -> listener.on(getCurrentStatus()) }
    )
}

fun onCopilotReady(listener: () -> Unit) {
    subscribeToCopilotAuthStatus(object : StatusListener() {
        // Runs on every status that resolves to ready, not only the first one.
        override fun onReady() = listener()
    })
}

private fun StatusListener.on(status: AuthStatusResult.Status) {
    // MaybeOk is treated the same as Ok, so either status calls onReady.
    when (status) {
        AuthStatusResult.Status.Ok, AuthStatusResult.Status.MaybeOk -> onReady()
        AuthStatusResult.Status.NotSignedIn -> onNotSignedIn()
        AuthStatusResult.Status.NotAuthorized -> onNotAuthorized()
        AuthStatusResult.Status.FailedToGetToken -> onFailedToGetToken()
        AuthStatusResult.Status.TokenInvalid -> onTokenInvalid()
    }
}

/**
 * The plugin's overall state, as shown in the status item and followed by the menus.
 */
enum class CopilotStatus(val presentableText: String) {
    Ready("Ready"),
    NotSignedIn("Not signed in"),
    NotAuthorized("Not authorized"),
    Inactive("Inactive"),
    CompletionInProgress("Completion in progress"),
    AgentWarning("Warning"),
    AgentError("Error"),
    AgentBroken("Agent not running"),
    IncompatibleClient("Plugin version not supported"),
    UnknownError("Unknown error");

    /** Statuses in which the agent does not take requests from the plugin. */
    val isDisablingClientRequests: Boolean
        get() = this == AgentBroken || this == IncompatibleClient
}
