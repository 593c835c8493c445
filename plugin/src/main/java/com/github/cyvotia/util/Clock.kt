package com.github.cyvotia.util

/** A source of the current time in milliseconds. */
interface Clock {
    fun currentTimeMillis(): Long
}
