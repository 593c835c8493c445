package com.github.cyvotia.chat.utils

/**
 * An amount of one time unit for the "… ago" texts, e.g. Time(2, "month") prints "2 months".
 */
class Time(private val amount: Int, private val unit: String) {
    fun isSet(): Boolean = amount > 0

    /**
     * This amount and the next smaller unit, e.g. "2 months 10 days"; the smaller one is left out when it is zero.
     */
    fun plus(smaller: Time): String = if (smaller.isSet()) "$this $smaller" else toString()

    override fun toString(): String = if (amount == 1) "$amount $unit" else "$amount ${unit}s"
}
