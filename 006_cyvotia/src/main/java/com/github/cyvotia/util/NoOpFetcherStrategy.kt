package com.github.cyvotia.util

/**
 * A no-operation implementation of [FetcherStrategy] that performs no subscribe side
 * effects on the result flow.
 *
 * Use this implementation when no side effects are needed, reducing boilerplate when
 * implementing or delegating to a [FetcherStrategy].
 *
 * See also:
 * - [FetcherStrategy]
 */
internal object NoOpFetcherStrategy : FetcherStrategy()
