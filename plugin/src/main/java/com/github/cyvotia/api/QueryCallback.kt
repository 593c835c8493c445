package com.github.cyvotia.api

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners a caller of the public chat API registered for one query; each event reaches every
 * listener in the order they were added.
 */
class QueryCallback {
    private val completeListeners = CopyOnWriteArrayList<() -> Unit>()
    private val errorListeners = CopyOnWriteArrayList<(String?, Int?, String?, String?, String?) -> Unit>()
    private val cancelListeners = CopyOnWriteArrayList<() -> Unit>()

    fun registerOnComplete(listener: () -> Unit) {
        completeListeners += listener
    }

    fun registerOnError(listener: (String?, Int?, String?, String?, String?) -> Unit) {
        errorListeners += listener
    }

    fun registerOnCancel(listener: () -> Unit) {
        cancelListeners += listener
    }

    fun onComplete() = completeListeners.forEach { it() }

    /** Passes the error text, its code, the reason and the model it came from to each error listener. */
    fun onError(error: String?, errorCode: Int?, reason: String?, modelName: String?, modelProviderName: String?) =
        errorListeners.forEach { it(error, errorCode, reason, modelName, modelProviderName) }

    fun onCancel() = cancelListeners.forEach { it() }
}
