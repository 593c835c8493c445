// Stand-in for the real agent: LSP base-protocol framing (Content-Length headers) over byte streams.
package com.github.cyvotia.agentstub

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

/** Reads one framed message at a time; the Content-Length counts UTF-8 bytes of the body. */
class MessageReader(private val input: InputStream) {
    /** Returns the next message body, or null at end of input. */
    fun read(): String? {
        var contentLength = -1
        while (true) {
            val line = readHeaderLine() ?: return null
            if (line.isEmpty()) {
                if (contentLength >= 0) break else continue
            }
            val colon = line.indexOf(':')
            if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", ignoreCase = true)) {
                contentLength = line.substring(colon + 1).trim().toInt()
            }
        }
        val body = ByteArray(contentLength)
        var read = 0
        while (read < contentLength) {
            val n = input.read(body, read, contentLength - read)
            if (n < 0) throw EOFException("end of input inside a message body")
            read += n
        }
        return String(body, StandardCharsets.UTF_8)
    }

    private fun readHeaderLine(): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buffer.size() == 0) null else buffer.toString(StandardCharsets.US_ASCII)
            if (b == '\n'.code) break
            if (b != '\r'.code) buffer.write(b)
        }
        return buffer.toString(StandardCharsets.US_ASCII)
    }
}

/** Writes framed messages; safe to call from several threads. */
class MessageWriter(private val output: OutputStream) {
    @Synchronized
    fun write(body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        output.write("Content-Length: ${bytes.size}\r\n\r\n".toByteArray(StandardCharsets.US_ASCII))
        output.write(bytes)
        output.flush()
    }
}
