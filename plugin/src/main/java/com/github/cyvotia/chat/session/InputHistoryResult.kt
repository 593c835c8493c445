/*
 * Outcome of stepping through InputHistory: an input with its list position, or one of two misses.
 */
package com.github.cyvotia.chat.session

sealed class InputHistoryResult {
    data class Success(val input: String, val index: Int = -1) : InputHistoryResult()
    object EndOfHistory : InputHistoryResult()
    object NotAPreviousInput : InputHistoryResult()
}
