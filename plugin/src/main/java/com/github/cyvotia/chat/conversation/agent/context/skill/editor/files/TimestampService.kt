package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import java.time.Instant

/**
 * Service interface for providing timestamps.
 *
 * Abstracts timestamp generation.
 */
interface TimestampService {
    /**
     * Current instant in time.
     */
    val now: Instant
}
