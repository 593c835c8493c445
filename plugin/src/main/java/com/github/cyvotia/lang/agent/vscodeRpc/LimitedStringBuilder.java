/*
 * Both methods synchronize on the instance, so appends and reads from several threads do not
 * interleave.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps only the last {@code limit} characters appended to it.
 */
class LimitedStringBuilder {
    private final int limit;
    private final StringBuilder buffer = new StringBuilder();

    LimitedStringBuilder(int limit) {
        this.limit = limit;
    }

    synchronized void append(@NotNull String text) {
        buffer.append(text);
        // With limit 5, appending "abc" and then "defg" gives "abcdefg" with excess 2, which
        // leaves "cdefg".
        int excess = buffer.length() - limit;
        if (excess > 0) {
            buffer.delete(0, excess);
        }
    }

    @Override
    public synchronized String toString() {
        return buffer.toString();
    }
}
