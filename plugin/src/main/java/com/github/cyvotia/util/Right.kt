package com.github.cyvotia.util

/**
 * The right (conventionally "result") side of [Either].
 */
data class Right<R>(val value: R) : Either<Nothing, R> {
    override val left: Nothing
        get() = error("Not a Left value")

    override val right: R get() = value
}
