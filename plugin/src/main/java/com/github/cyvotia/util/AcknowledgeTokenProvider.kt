/*
 * Hands out tokens, each keyed by a random UUID and backed by its own ResponseManager, which is
 * started on the service's coroutine scope. acknowledge sends true under that key, and
 * awaitAcknowledge waits for a response under the same key. Once close shuts the manager down,
 * both calls skip it.
 */
package com.github.cyvotia.util

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

@Service(Service.Level.APP)
class AcknowledgeTokenProvider(private val coroutineScope: CoroutineScope) {
    fun createToken(): AcknowledgeToken {
        val identifier = UUID.randomUUID().toString()

        return AcknowledgeTokenImpl(identifier)
    }

    inner class AcknowledgeTokenImpl(val identifier: String) : AcknowledgeToken {
        private val responseManager = ResponseManager<String, Boolean>(coroutineScope)

        init {
            responseManager.startup()
        }

        override suspend fun acknowledge() {
            withResponseManagerIsRunning {
                it.sendResponse(identifier, true)
            }
        }

        /**
         * Returns false when the wait yields null and also when the manager is no longer running.
         */
        override suspend fun awaitAcknowledge(timeout: Long): Boolean {
            return withResponseManagerIsRunning { it.awaitResponseOrNull(identifier, timeout) } ?: false
        }

        override fun close() = responseManager.shutdown()

        private suspend fun <T> withResponseManagerIsRunning(block: suspend (ResponseManager<String, Boolean>) -> T): T? =
            if (responseManager.isRunning()) block(responseManager) else null
    }
}
