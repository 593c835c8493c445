package com.github.cyvotia.util

import kotlin.time.Duration

/**
 * Creates a Kotlin [ReadOnlyProperty] property that lazily caches the value resulting from
 * [getter], using a fixed timer to decide when to recompute it.
 *
 * Usage:
 * ```kt
 * val fancyThings by cacheForDuration(3.minutes) {
 *     doExpensiveCalculation()
 * }
 * ```
 */
fun <T> cacheForDuration(validUntil: Duration, getter: () -> T) = CachedDelegate(validUntil, getter)
