// Stand-in for org.jetbrains.concurrency.CancellablePromise: a plain host implementation, not the real platform.
package org.jetbrains.concurrency

import java.util.concurrent.Future

interface CancellablePromise<T> : Promise<T>, Future<T> {
    fun cancel()
}
