package com.github.cyvotia.util

/**
 * [FetcherStrategy] whose request shaping and post-fetch hooks are no-ops: refresh requests are
 * forwarded unchanged and neither [onSuccess] nor [onFailure] performs any action.
 */
object NoOpFetcherStrategy : FetcherStrategy
