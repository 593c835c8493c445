package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Factory for time-interval async executors with configurable interval.
 */
fun TimeIntervalAsyncExecutor(
        interval: Long = 60_000L
): (() -> Unit) -> AsyncExecutor =
        { block ->
            com.github.cyvotia.chat.conversation.agent.context.skill.metadata.TimeIntervalAsyncExecutor(
                    block,
                    interval,
            )
        }

/**
 * Runs a block in the background once started.
 */
interface AsyncExecutor {
    fun start()
}
