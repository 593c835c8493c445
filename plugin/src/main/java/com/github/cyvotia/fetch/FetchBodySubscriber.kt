/*
 * Streams one fetch's response body to the agent. setCharsetFromHeaders has to run before the
 * first onNext, because bytes already decoded are not decoded again. onSubscribe asks for every
 * item, and onNext turns each batch of buffers into one report. onComplete or onError removes the
 * token from fetchService and sends the end. cancel can run on another thread, which is why the
 * flag and the subscription are volatile; once cancelled, no further progress is sent. Bytes of a
 * character split across buffers are carried in pending from one decode call to the next.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName
import java.net.http.HttpHeaders
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.util.concurrent.Flow

/**
 * Passes a response body on to the agent as it arrives: each decoded piece as a `$/progress` report
 * `{kind: "report", chunk}` with the request's work-done token, then `{kind: "end"}` (with `error` when the
 * body failed). The charset comes from the Content-Type header (UTF-8 without one).
 */
class FetchBodySubscriber(
    private val workDoneToken: String,
    private val agentProcessService: CopilotAgentProcessService,
    private val fetchService: FetchService,
) : Flow.Subscriber<List<ByteBuffer>> {
    @Volatile
    private var subscription: Flow.Subscription? = null

    @Volatile
    private var cancelled = false
    private var decoder: CharsetDecoder = decoder(Charsets.UTF_8)
    private var pending: ByteBuffer = ByteBuffer.allocate(0)

    fun setCharsetFromHeaders(headers: HttpHeaders) {
        // Example: "text/html; Charset=\"ISO-8859-1\"" yields ISO-8859-1, because the first
        // parameter after the media type that starts with charset= (any case) is used and its
        // quotes are trimmed. An unknown or malformed name makes Charset.forName throw,
        // runCatching turns that into null, and the decoder stays as it was.
        val charset = headers.firstValue("Content-Type").orElse(null)?.split(';')?.drop(1)
            ?.map { it.trim() }?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')?.let { runCatching { Charset.forName(it) }.getOrNull() }
        if (charset != null) decoder = decoder(charset)
    }

    fun cancel() {
        cancelled = true
        subscription?.cancel()
    }

    override fun onSubscribe(subscription: Flow.Subscription) {
        this.subscription = subscription
        // A cancel that ran before this point had no subscription to cancel, so it takes effect
        // here. Otherwise Long.MAX_VALUE asks for unbounded demand.
        if (cancelled) subscription.cancel() else subscription.request(Long.MAX_VALUE)
    }

    override fun onNext(item: List<ByteBuffer>) {
        if (cancelled) return
        val text = StringBuilder()
        item.forEach { text.append(decode(it, false)) }
        // A batch that decodes to nothing, such as the first half of a split character, sends no
        // report.
        if (text.isNotEmpty()) send(Progress("report", chunk = text.toString()))
    }

    override fun onError(throwable: Throwable) {
        fetchService.remove(workDoneToken)
        // The token is removed even for a cancelled fetch, but a cancelled fetch gets no end
        // message.
        if (!cancelled) send(Progress("end", error = throwable.message ?: throwable.toString()))
    }

    override fun onComplete() {
        fetchService.remove(workDoneToken)
        if (cancelled) return
        // The final decode with endOfInput true turns leftover partial bytes into a replacement
        // character instead of holding them back.
        val rest = decode(ByteBuffer.allocate(0), true)
        if (rest.isNotEmpty()) send(Progress("report", chunk = rest.toString()))
        send(Progress("end"))
    }

    /** Decodes [bytes] after the bytes left over from the last call (a character split between buffers). */
    private fun decode(bytes: ByteBuffer, endOfInput: Boolean): CharSequence {
        // Example: "é" is two bytes in UTF-8. If only the first byte ends a buffer, the decoder
        // leaves it unconsumed, slice keeps it as pending, and the next call puts it in front of
        // the new bytes.
        val input = ByteBuffer.allocate(pending.remaining() + bytes.remaining()).put(pending).put(bytes).flip()
        // The capacity is the input length times maxCharsPerByte, plus two.
        val out = CharBuffer.allocate((input.remaining() * decoder.maxCharsPerByte().toDouble()).toInt() + 2)
        decoder.decode(input, out, endOfInput)
        if (endOfInput) decoder.flush(out)
        pending = input.slice()
        return out.flip()
    }

    /**
     * REPLACE makes malformed or unmappable bytes decode to the replacement character instead of
     * throwing.
     */
    private fun decoder(charset: Charset): CharsetDecoder = charset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)

    private fun send(value: Progress) {
        agentProcessService.executeNotification(ProgressNotification(workDoneToken, value))
    }

    private class Progress(
        @SerializedName("kind") val kind: String,
        @SerializedName("chunk") val chunk: String? = null,
        @SerializedName("error") val error: String? = null,
    )

    private class ProgressNotification(
        @SerializedName("token") val token: String,
        @SerializedName("value") val value: Progress,
    ) : JsonRpcNotification {
        /**
         * The dollar is escaped so the method name is the literal text and not a string template.
         */
        override fun getCommandName(): String = "\$/progress"
    }
}
