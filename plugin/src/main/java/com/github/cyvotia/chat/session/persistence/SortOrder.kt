/*
 * Sort direction, with a shortcut to test for ascending.
 */
package com.github.cyvotia.chat.session.persistence

enum class SortOrder {
    ASCENDING,
    DESCENDING
}

val SortOrder.isAscending: Boolean get() = this == SortOrder.ASCENDING
