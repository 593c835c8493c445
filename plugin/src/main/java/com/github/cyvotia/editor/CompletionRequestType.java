/*
 * How a completion was asked for: typed automatically, invoked by the user, or forced by cycling.
 */
package com.github.cyvotia.editor;

public enum CompletionRequestType {
    Automatic,
    Manual,
    Forced;

    public boolean isForcedOrManual() {
        return this == Forced || this == Manual;
    }
}
