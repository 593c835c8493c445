/*
 * A quota reply and the moment it was stored; null means no data.
 */
package com.github.cyvotia.services

import com.github.cyvotia.chat.conversation.agent.rpc.command.QuotaResponse
import java.time.Instant

data class QuotaInfoState(
    val quotaResponse: QuotaResponse?,
    val updatedAt: Instant,
)
