/*
 * Builds named coroutine scopes, by default on Dispatchers.Default with a SupervisorJob so that
 * one failing child doesn't cancel its siblings.
 */
package com.github.cyvotia.util

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

@Suppress("FunctionName")
internal fun CoroutineScope(
    name: String,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    job: CompletableJob = SupervisorJob(),
): CoroutineScope = CoroutineScope(dispatcher + job + CoroutineName(name))

internal fun CoroutineScope.cancelSafely() {
    // A scope whose context has no Job is left alone instead of throwing, as CoroutineScope.cancel
    // would.
    coroutineContext[Job]?.cancel()
}
