package com.github.cyvotia.util

import com.github.cyvotia.util.fetcher.CompositeFetcherStrategy

/** A strategy that does what this one does and then what [other] does. */
operator fun FetcherStrategy.plus(other: FetcherStrategy): FetcherStrategy = CompositeFetcherStrategy(this, other)
