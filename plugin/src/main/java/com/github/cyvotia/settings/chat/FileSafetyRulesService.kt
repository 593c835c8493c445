package com.github.cyvotia.settings.chat

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.GetDefaultFileSafetyRulesCommand
import com.github.cyvotia.lang.agent.commands.GetDefaultFileSafetyRulesResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.startup.CopilotStartup
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import org.jetbrains.concurrency.CancellablePromise

/**
 * Service for managing default file safety rules
 * Fetches default rules from the language server
 */
@Service
class FileSafetyRulesService : CopilotStartup {

    companion object {
        fun getInstance(): FileSafetyRulesService = application.service()
    }

    private val log = GitHubLogger(this::class.java)

    /**
     * Volatile because the success callback writes this on the promise's thread while
     * getDefaultPatterns reads it from the caller's thread. Null means nothing has been fetched
     * yet.
     */
    @Volatile
    private var cachedDefaultPatterns: Set<String>? = null

    override fun afterLanguageServerHandshake() {
        // Fetch default rules from CLS
        getDefaultRulesFromCLS()
    }

    /**
     * Fetches the default file safety rules from the language server.
     *
     * @return CancellablePromise containing the GetDefaultFileSafetyRulesResult
     */
    fun getDefaultRulesFromCLS(): CancellablePromise<GetDefaultFileSafetyRulesResult?> {
        val service = CopilotAgentProcessService.getInstance()
        // A null result caches an empty set, which stops later refetches. Blank patterns are
        // dropped.
        val promise = service.executeCommand(GetDefaultFileSafetyRulesCommand())

        // Cache default patterns when they're fetched
        promise.onSuccess { result ->
            cachedDefaultPatterns = result?.defaultRules?.map { it.pattern }?.filter { it.isNotBlank() }?.toSet()
                ?: emptySet()
        }

        // Errors are only logged. The cache stays null, so the next getDefaultPatterns call
        // fetches again.
        promise.onError { error ->
            log.warn("Failed to fetch default file safety rules from language server", error)
        }

        return promise
    }

    /**
     * Returns the cached default file patterns
     */
    fun getDefaultPatterns(): Set<String> {
        // Return cached if available
        cachedDefaultPatterns?.let { return it }

        // Otherwise fetch and wait
        return try {
            // This blocks the caller for up to 5000 ms. Any exception, including a timeout, yields
            // an empty set without caching it.
            val promise = getDefaultRulesFromCLS()
            promise.blockingGet(5000) // 5 second timeout
            cachedDefaultPatterns ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
    }

}
