/*
 * Turns named JSON-RPC notifications from the agent process into typed callbacks and flows. The
 * listener factory checks the method name, parses the payload into T, wraps either the value or
 * the parse error in an Either, and passes it to a callback whose boolean reports handling. The
 * flow builder registers such a listener under a fresh disposable and pushes accepted values into
 * a channel. The channel closes on a caller predicate or an agent restart, and disposing the
 * disposable also ends the message-bus connection.
 */
package com.github.cyvotia.lang.agent.rpc

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.CopilotAgentProcessStatusListener
import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.google.gson.JsonElement
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import java.lang.reflect.Type

fun interface JsonRpcNotificationListener {
    /**
     * @return true if the message is handled
     * */
    fun handleMessage(name: String, message: JsonElement): Boolean
}

@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> jsonRpcNotificationListener(
    name: String,
    responseType: Type = T::class.java,
    noinline handle: (Either<Throwable, T>) -> Boolean
): JsonRpcNotificationListener =
    object : JsonRpcNotificationListener {
        override fun handleMessage(method: String, message: JsonElement): Boolean {
            // Other method names are rejected before any parsing is done.
            if (method != name) {
                return false
            }
            // A parse failure is caught and reaches handle as Left, so the callback sees every
            // matching notification.
            val result = runCatching {
                JsonRPC.parseResponse<T>(
                    message,
                    responseType
                )
            }
            val exception = result.exceptionOrNull()
            val parsedMessage: Either<Throwable, T> = if (exception == null) {
                Right(result.getOrThrow())
            } else {
                Left(exception)
            }
            return handle(parsedMessage)
        }
    }

// Short-lived notification subscription (disposed on cancel or flow completion).
@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> jsonRpcNotificationFlow(
    name: String,
    responseType: Type = T::class.java,
    noinline filter: (Either<Throwable, T>) -> Boolean,
    noinline closeWhen: (Either<Throwable, T>) -> Boolean
): Flow<Either<Throwable, T>> {
    return channelFlow<Either<Throwable, T>> {
        // A rejected value returns false, so it counts as unhandled; trySend is used because this
        // callback cannot suspend.
        val handle: (Either<Throwable, T>) -> Boolean = {
            if (!filter(it)) {
                false
            } else {
                trySend(it)
                // The value that meets closeWhen is still sent before the channel closes.
                if (closeWhen(it)) close()
                true
            }
        }
        val listener = jsonRpcNotificationListener(
            name,
            responseType,
            handle
        )

        val disposable = Disposer.newDisposable()
        CopilotAgentProcessService.getInstance().addNotificationListener(disposable, listener)
        // Close the channel when the agent process restarts; the listener is torn down on close
        val connection = application.messageBus.connect(disposable)
        connection.subscribe(CopilotAgentProcessStatusListener.TOPIC, object : CopilotAgentProcessStatusListener {
            override fun onAgentProcessRestart() {
                close()
            }
        })
        // The producer stays alive here until the channel closes or the collector cancels.
        awaitClose {
            Disposer.dispose(disposable)
        }
    }
}
