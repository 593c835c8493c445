package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.TimeUnit

/**
 * Runs [block] on the application's scheduled pool every [interval] milliseconds once started.
 */
internal class TimeIntervalAsyncExecutor(
    private val block: () -> Unit,
    private val interval: Long,
) : AsyncExecutor {
    override fun start() {
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            { runCatching(block) }, interval, interval, TimeUnit.MILLISECONDS,
        )
    }
}
