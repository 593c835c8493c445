package com.github.cyvotia.agent.session.persistence

/**
 * How far the move of stored agent sessions to the current store has got.
 */
enum class MigrationStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
}
