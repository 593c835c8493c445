package com.github.cyvotia.platform.utils

/**
 * The promise of an agent request was rejected before it gave a result.
 */
class PromiseRejectedException(message: String = "Promise rejected") : Exception(message)
