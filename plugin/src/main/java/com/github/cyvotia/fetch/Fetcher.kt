package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.openapi.diagnostic.Logger
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

private val log = Logger.getInstance(Fetcher::class.java)

/** Wraps a single URL fetch request. */
class Fetcher(private val request: FetchRequest, agentProcessService: CopilotAgentProcessService, fetchService: FetchService) {
    /**
     * One subscriber per Fetcher, so cancel() can stop body delivery even after headers have
     * arrived.
     */
    private val bodySubscriber = FetchBodySubscriber(request.workDoneToken, agentProcessService, fetchService)
    /**
     * Null until sendAsync runs; cancel() before that only cancels the body subscriber.
     */
    private var requestFuture: CompletableFuture<HttpResponse<Void>>? = null

    /**
     * The returned future completes once headers arrive, not when the body ends; the body goes to
     * bodySubscriber. A failure before headers completes it with status 500.
     */
    fun sendAsync(): CompletableFuture<FetchResult> {
        val responseFuture = CompletableFuture<FetchResult>()
        val httpClient = createHttpClient()
        val httpRequest = createHttpRequest()

        // Calling client.sendAsync will issue the request.
        requestFuture = httpClient.sendAsync(httpRequest) { responseInfo ->
            val headersMap = responseInfo.headers().map()
                .filter { it.key != ":status" } // Filter out the HTTP/2 ":status" pseudo-header.
                .mapValues { entry -> entry.value.joinToString() } // Combine as comma-delimited string.

            // When the connection is established, complete the CompletableFuture with headers etc.
            responseFuture.complete(FetchResult(responseInfo.statusCode(), headersMap))

            // The returned BodySubscriber will receive the response body.
            bodySubscriber.setCharsetFromHeaders(responseInfo.headers())
            HttpResponse.BodySubscribers.fromSubscriber(bodySubscriber)
        }

        // Cancellation is not turned into a 500. Completing an already-completed future has no
        // effect, so a failure after headers is only logged.
        requestFuture?.handle { _, ex ->
            val failure = (ex as? CompletionException)?.cause ?: ex
            if (failure != null && failure !is CancellationException) {
                // Handle failure here.
                log.warn("Error fetching url: " + request.url, ex)
                // Consider this request a "Server Error".
                responseFuture.complete(FetchResult(HttpURLConnection.HTTP_INTERNAL_ERROR))
            }
        }

        return responseFuture
    }

    fun cancel() {
        // Cancel the HTTP request.
        requestFuture?.cancel(true)

        // Cancel the BodySubscriber.
        bodySubscriber.cancel()
    }

    private fun createHttpClient(): HttpClient {
        val builder = HttpClient.newBuilder()
            // HttpClient will resend the request when there's a redirect.
            .followRedirects(HttpClient.Redirect.NORMAL)
        // Only the connect timeout is set on the client; the request timeout is set in createHttpRequest.
        val requestTimeoutInMillis = request.timeout
        // A null, zero or negative timeout leaves the connect timeout at the client default.
        if (requestTimeoutInMillis != null && requestTimeoutInMillis > 0) {
            builder.connectTimeout(Duration.ofMillis(requestTimeoutInMillis.toLong()))
        }
        return builder.build()
    }

    private fun createHttpRequest(): HttpRequest {
        val builder = HttpRequest.newBuilder().uri(URI.create(request.url))

        val headers = request.headers ?: emptyMap()
        for ((key, value) in headers) {
            builder.header(key, value)
        }

        // Perform a POST if there's a body.
        // Perform a GET if there's no body.
        // If the body is empty and the method type is POST, this results in an empty POST request.
        if (request.body.isNullOrEmpty() && request.method != "POST") {
            builder.GET()
        } else {
            // Any non-POST method with a non-empty body is also sent as POST; a null body becomes
            // an empty string.
            builder.POST(HttpRequest.BodyPublishers.ofString(request.body ?: ""))
        }

        val requestTimeoutInMillis = request.timeout
        // The same value also bounds the wait for the response, not only the connection.
        if (requestTimeoutInMillis != null && requestTimeoutInMillis > 0) {
            builder.timeout(Duration.ofMillis(requestTimeoutInMillis.toLong()))
        }

        return builder.build()
    }
}
