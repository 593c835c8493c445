/*
 * Adds an optional callback to AsyncPromise that runs when a cancel call actually cancels a
 * promise that hadn't finished yet. The callback doesn't run for a promise that was already done,
 * or when cancel returns false.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;

/**
 * Extends AsyncPromise with the ability to call an onCancel action once a cancel request
 * was made.
 */
public class CancellableAsyncPromise<T> extends AsyncPromise<T> {

    @Nullable
    private final Runnable onCancel;

    public CancellableAsyncPromise(@Nullable Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The done state is read before cancelling, because super.cancel makes the promise done.
        final boolean isDone = isDone();
        final boolean nowCancelled = super.cancel(mayInterruptIfRunning);

        if (!isDone && nowCancelled && onCancel != null) {
            try {
                onCancel.run();
            } catch (Exception e) {
                Logger.getInstance(getClass()).debug("Error calling onCancel", e);
            }
        }

        return nowCancelled;
    }
}
