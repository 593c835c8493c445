package com.github.cyvotia.util

/**
 * A no-operation implementation of [FetcherStrategyWithRequest] that performs no subscribe side effects on the result
 * flow.
 *
 * Use this implementation when no side effects are needed, reducing boilerplate when implementing or delegating to a
 * [FetcherStrategyWithRequest].
 */
internal class NoOpFetcherStrategyWithRequest<T> : FetcherStrategyWithRequest<T>
