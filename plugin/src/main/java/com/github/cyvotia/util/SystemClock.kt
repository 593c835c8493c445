package com.github.cyvotia.util

/** The system's [Clock]. */
object SystemClock : Clock {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
