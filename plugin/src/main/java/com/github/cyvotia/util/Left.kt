package com.github.cyvotia.util

/**
 * Represents the left (conventionally "error") side of [Either].
 *
 * See also:
 * - [Either]
 *
 * @property value Wrapped payload of type [L].
 */
data class Left<L>(val value: L) : Either<L, Nothing> {

    /** @inheritdoc */
    override val left: L get() = value

    /** @inheritdoc Always throws — callers must branch on the variant. */
    override val right: Nothing
        get() = error("Not a Right value")
}
