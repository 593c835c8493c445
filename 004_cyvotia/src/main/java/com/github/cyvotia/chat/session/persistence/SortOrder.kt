package com.github.cyvotia.chat.session.persistence

/**
 * There are only two directions and no unsorted value.
 */
enum class SortOrder {
    ASCENDING,
    DESCENDING
}
