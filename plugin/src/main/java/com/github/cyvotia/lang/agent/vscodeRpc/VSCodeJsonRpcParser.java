/*
 * Collects chunks in pending as UTF-8 bytes. After each append, parseMessages cuts as many whole
 * frames off the front as it can and hands each JSON object body to the handler. The handler runs
 * on the appending thread inside the lock, so messages reach it one at a time in arrival order.
 * Bad frames and handler errors are logged and skipped.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.github.cyvotia.lang.agent.rpc.JsonRpcMessageHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Splits the agent's stdout into messages of the LSP base protocol: header lines ending with an
 * empty line, one of them {@code Content-Length: N}, then N bytes of UTF-8 JSON. The text arrives in
 * chunks of any size, so the bytes are kept until a whole message is there.
 */
class VSCodeJsonRpcParser {
    private static final Logger LOG = Logger.getInstance(VSCodeJsonRpcParser.class);

    private final JsonRpcMessageHandler handler;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    VSCodeJsonRpcParser(@NotNull JsonRpcMessageHandler handler) {
        this.handler = handler;
    }

    synchronized void append(@NotNull String text) {
        // Converted to bytes because Content-Length counts bytes, not characters.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        pending.write(bytes, 0, bytes.length);
        parseMessages();
    }

    private void parseMessages() {
        while (true) {
            byte[] data = pending.toByteArray();
            int headerEnd = indexOfHeaderEnd(data);
            if (headerEnd < 0) return;

            String header = new String(data, 0, headerEnd, StandardCharsets.US_ASCII);
            // For "Content-Length: 2" followed by the blank line and "{}", headerEnd is 17, so the
            // body starts at 21 and ends the 23-byte buffer.
            int bodyStart = headerEnd + 4;
            int length = contentLength(header);
            if (length < 0) {
                // not a valid frame: drop the header and go on with what follows
                LOG.warn("Agent message without Content-Length header: " + header);
                keepFrom(data, bodyStart);
                continue;
            }
            // The body is incomplete, so everything is kept, header included, and parsed again
            // after the next append.
            if (data.length - bodyStart < length) return;

            String body = new String(data, bodyStart, length, StandardCharsets.UTF_8);
            // The rest is kept before dispatch, so these bytes are never parsed twice.
            keepFrom(data, bodyStart + length);
            dispatch(body);
        }
    }

    private void dispatch(@NotNull String body) {
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (Exception e) {
            LOG.warn("Unparsable agent message: " + body, e);
            return;
        }
        if (!json.isJsonObject()) {
            LOG.warn("Agent message is not a JSON object: " + body);
            return;
        }
        // A failing handler is logged rather than rethrown, so later frames in the buffer still
        // get parsed.
        try {
            handler.handleJsonMessage(json.getAsJsonObject());
        } catch (Exception e) {
            LOG.warn("Error handling agent message: " + body, e);
        }
    }

    private void keepFrom(byte[] data, int offset) {
        pending.reset();
        pending.write(data, offset, data.length - offset);
    }

    private static int indexOfHeaderEnd(byte[] data) {
        // Scans from the start each time and returns the first blank-line separator.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static int contentLength(@NotNull String header) {
        for (String line : header.split("\r\n")) {
            int colon = line.indexOf(':');
            // The header name is matched without regard to case or surrounding spaces; a line
            // starting with a colon never matches.
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
                try {
                    // A non-numeric value gives -1; that value and any negative length make the
                    // caller drop the header.
                    return Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
