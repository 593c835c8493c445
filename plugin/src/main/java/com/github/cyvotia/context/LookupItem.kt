package com.github.cyvotia.context

import javax.swing.Icon

/**
 * One entry found by a context group: what the popup shows ([label], [description], [icon]) and
 * what the group needs back when it is picked ([data]).
 */
data class LookupItem(
    val id: String,
    val label: String,
    val description: String? = null,
    val icon: Icon? = null,
    val data: Any? = null,
)
