package com.github.cyvotia.util

/**
 * A value that is either [Left] (conventionally the error) or [Right] (the result).
 */
sealed interface Either<out L, out R> {
    val left: L
    val right: R

    fun isLeft(): Boolean = this is Left<*>
    fun isRight(): Boolean = this is Right<*>

    fun getOrNull(): R? = if (this is Right<*>) right else null
}

inline fun <L, R, T> Either<L, R>.fold(onLeft: (L) -> T, onRight: (R) -> T): T =
    if (isLeft()) onLeft(left) else onRight(right)
