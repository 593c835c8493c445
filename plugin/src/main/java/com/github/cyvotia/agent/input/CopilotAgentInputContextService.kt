package com.github.cyvotia.agent.input

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The project's agent input context: the URIs of the entries attached to the next request, which
 * the context popup's groups leave out of their results.
 */
@Service(Service.Level.PROJECT)
class CopilotAgentInputContextService {
    private val uris = MutableStateFlow<Set<String>>(emptySet())

    val contextItemUris: StateFlow<Set<String>> = uris.asStateFlow()

    fun setContextItemUris(contextItemUris: Set<String>) {
        uris.value = contextItemUris
    }
}
