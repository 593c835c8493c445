/*
 * Maps the language agent's auth status to CopilotAuthStatus and pushes changes to callers.
 * subscribeToCopilotAuthStatus reports the current state at once, then re-reads it from the
 * GitHubService application service on each CopilotStatusListener event. It uses hasChanged to
 * drop events that do not alter the state. Any Throwable while reading becomes null, which maps to
 * Unknown.
 */
package com.github.cyvotia.status

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.github.cyvotia.lang.agent.commands.AuthStatusResult
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.application.ApplicationManager

/**
 * Only Ready carries data, the signed-in user; every other state is a singleton.
 */
sealed interface CopilotAuthStatus {
    object Unknown : CopilotAuthStatus
    object NotSignedIn : CopilotAuthStatus
    object NotAuthorized : CopilotAuthStatus
    object FailedToGetToken : CopilotAuthStatus
    object TokenInvalid : CopilotAuthStatus
    data class Ready(val user: GitHubUser) : CopilotAuthStatus
}

/** Signed in and allowed to use the assistant. */
fun CopilotAuthStatus.isReady(): Boolean = this is CopilotAuthStatus.Ready

/** The returned subscription ends the updates. */
fun subscribeToCopilotAuthStatus(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription {
    // Each subscription has its own lastStatus and hasSignedIn inside the listener closure.
    var lastStatus: AuthStatusResult? = currentStatus
    var hasSignedIn = false

    // Runs synchronously before subscribing, so the caller always gets one value, which is Unknown
    // when the status can't be read.
    onStatus(lastStatus.toCopilotStatus())

    val connection = application().subscribe(CopilotStatusListener.TOPIC, CopilotStatusListener { _, _ ->
        var status: AuthStatusResult? = currentStatus
        // Once signed in, a missing status is treated as signed out.
        if (hasSignedIn && status == null) {
            status = AuthStatusResult(AuthStatusResult.Status.NotSignedIn, null, null)
        }
        // Only Ok sets the flag, not MaybeOk, so a null that follows only MaybeOk stays null and
        // maps to Unknown.
        if (status?.status == AuthStatusResult.Status.Ok) {
            hasSignedIn = true
        }
        // Example: Ok(A) then MaybeOk(A) gives no callback, while Ok(A) then Ok(B) calls back with
        // Ready(B).
        if (lastStatus.hasChanged(status)) {
            lastStatus = status
            onStatus(status.toCopilotStatus())
        }
    })
    // Disconnecting the bus connection stops the listener, so no further callbacks follow.
    return CopilotAuthStatusSubscription { connection.disconnect() }
}

/**
 * The subscription is discarded and never disconnected, so onReady can fire several times,
 * including on the first report, whenever the status changes into Ready or to another user.
 */
fun onCopilotReady(onReady: (GitHubUser) -> Unit) {
    subscribeToCopilotAuthStatus { status ->
        when (status) {
            is CopilotAuthStatus.Ready -> onReady(status.user)
            else -> {}
        }
    }
}

/**
 * Both null means no change; exactly one null always counts as a change.
 */
fun AuthStatusResult?.hasChanged(other: AuthStatusResult?): Boolean {
    if (this == null && other == null) {
        return false
    } else if (this == null || other == null) {
        return true
    }

    // Ok and MaybeOk count as the same state; there only a different user is a change
    return when (this.status!!) {
        AuthStatusResult.Status.Ok ->
            other.status != AuthStatusResult.Status.Ok &&
                other.status != AuthStatusResult.Status.MaybeOk
                || this.user != other.user
        AuthStatusResult.Status.MaybeOk ->
            other.status != AuthStatusResult.Status.MaybeOk &&
                other.status != AuthStatusResult.Status.Ok
                || this.user != other.user
        // For these states only the status is compared, and user differences are ignored.
        AuthStatusResult.Status.NotSignedIn -> other.status != AuthStatusResult.Status.NotSignedIn
        AuthStatusResult.Status.NotAuthorized -> other.status != AuthStatusResult.Status.NotAuthorized
        AuthStatusResult.Status.FailedToGetToken -> other.status != AuthStatusResult.Status.FailedToGetToken
        AuthStatusResult.Status.TokenInvalid -> other.status != AuthStatusResult.Status.TokenInvalid
    }
}

private fun AuthStatusResult?.toCopilotStatus(): CopilotAuthStatus =
    if (this == null) {
        CopilotAuthStatus.Unknown
    } else {
        when (status!!) {
            // Ok or MaybeOk without a user maps to NotSignedIn, not Ready.
            AuthStatusResult.Status.Ok,
            AuthStatusResult.Status.MaybeOk -> user?.let { CopilotAuthStatus.Ready(GitHubUser(it)) }
                ?: CopilotAuthStatus.NotSignedIn

            AuthStatusResult.Status.NotSignedIn -> CopilotAuthStatus.NotSignedIn
            AuthStatusResult.Status.NotAuthorized -> CopilotAuthStatus.NotAuthorized
            AuthStatusResult.Status.FailedToGetToken -> CopilotAuthStatus.FailedToGetToken
            AuthStatusResult.Status.TokenInvalid -> CopilotAuthStatus.TokenInvalid
        }
    }

private val currentStatus: AuthStatusResult?
    get() =
        try {
            // This is re-read on every access; a missing service or a failing call both yield
            // null.
            agentGitHubService.status
        } catch (e: Throwable) {
            null
        }

private val agentGitHubService: AgentGitHubService
    get() {
        val serviceClass = GitHubService::class.java
        val service = ApplicationManager.getApplication().getService(serviceClass)
            ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader: " + serviceClass.classLoader)
        // Throws ClassCastException if the registered GitHubService is not an AgentGitHubService.
        return service as AgentGitHubService
    }
