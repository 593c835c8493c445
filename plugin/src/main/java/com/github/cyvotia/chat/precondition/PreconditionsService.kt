/*
 * Keeps the current chat preconditions in one shared value and calls every subscriber whenever
 * that value changes. At startup it fetches the preconditions from the agent conversation client
 * and registers a listener that writes pushed preconditions into the same value. A fetch runs on a
 * pooled thread, tries the request several times, and on success stores the converted result; if
 * every attempt fails it stores UNKNOWN. Manual refreshes start a forced fetch and then wait for
 * it on a coroutine before handing the latest value to the caller.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.util.CoroutineScope
import io.ktor.util.collections.ConcurrentMap
import java.util.UUID
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.concurrency.CancellablePromise

internal object PreconditionsService : ChatPreconditionsService {
    private val scope = CoroutineScope(PreconditionsService::class.java.simpleName)
    private val log = GitHubLogger(PreconditionsService::class.java)
    private val conversationClient: CopilotAgentConversationClient = CopilotAgentConversationClient()
    /**
     * Keyed by a random UUID per subscription, so unsubscribing removes exactly the callback it
     * was created for.
     */
    internal val subscribers = ConcurrentMap<String, (ChatPreconditions) -> Unit>()
    @Volatile
    internal var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
        /**
         * Synchronized and guarded by an equality check, so subscribers run only on a real change,
         * one write at a time, on the writer's thread; storing UNKNOWN again when the value is
         * already UNKNOWN notifies nobody.
         */
        @Synchronized set(value) {
            if (value != field) {
                field = value
                subscribers.values.forEach {
                    it(field)
                }
            }
        }

    init {
        getPreconditions()
        initPreconditionsListener()
    }

    /**
     * Refresh API to manually trigger a preconditions refresh.
     * Use this method to request an update to the preconditions.
     * @param onComplete A callback function to be invoked when the refresh process completes.
     */
    override fun refreshPreconditions(onComplete: suspend (ChatPreconditions) -> Unit) {
        scope.launch(Dispatchers.Default) {
            val requestTimeout = 10_000
            val requestRetryAttempts = 3
            val future = getPreconditions(
                forceCheck = true,
                timeoutMs = requestTimeout,
                retryAttempts = requestRetryAttempts
            )
            // The wait budget is 10,000 ms times 3 attempts, 30,000 ms, matching the worst case
            // where each attempt blocks for its full timeout; the future is polled every 100 ms.
            withTimeoutOrNull((requestTimeout * requestRetryAttempts).toLong()) {
                while (!future.isDone) {
                    delay(100)
                }
            }
            // Runs even if the wait timed out, so the caller may receive the value from before the
            // refresh finished.
            onComplete(preconditions)
        }
    }

    override fun subscribeToPreconditions(subscriber: (ChatPreconditions) -> Unit): ChatPreconditionsSubscription {
        // A new subscriber gets the current value at once, before it is stored, so it need not
        // wait for the next change.
        subscriber.invoke(preconditions)
        val id: String = UUID.randomUUID().toString()
        subscribers[id] = subscriber
        return object : ChatPreconditionsSubscription {
            override fun unsubscribe() {
                subscribers.remove(id)
            }
        }
    }

    internal fun getPreconditions(
        forceCheck: Boolean = false,
        timeoutMs: Int = 10_000,
        retryAttempts: Int = 3
    ): Future<*> {
        return runOnPooledThread {
            for (retryAttempt in 0 until retryAttempts) {
                try {
                    val promise: CancellablePromise<Preconditions> = conversationClient.checkPreconditions(forceCheck)
                    // Attempts follow each other with no pause; each one waits at most timeoutMs
                    // for the promise.
                    val response: Preconditions? = promise.blockingGet(timeoutMs)
                    if (promise.isSuccess() && response != null) {
                        preconditions = response.toChatPreconditions()
                        return@runOnPooledThread
                    }
                } catch (e: Throwable) {
                    log.warn("Error occurred trying to get preconditions", e)
                    // Ignore, we'll retry if we haven't run out of attempts
                }
                // UNKNOWN is stored only after the last attempt fails, so a value that was already
                // known stays in place during earlier retries.
                if (retryAttempt + 1 == retryAttempts) {
                    preconditions = ChatPreconditions.UNKNOWN
                }
            }
        }
    }

    private fun initPreconditionsListener() {
        // Pushed values go through the same setter, so subscribers are notified by the same rules
        // as for fetched ones.
        ChatPreconditionsListener.onPreconditions { preconditions ->
            PreconditionsService.preconditions = preconditions
        }
    }
}
