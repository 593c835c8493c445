/*
 * Tags an offset range of a message with a type, an id and optional details.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageAnnotation(
    val type: String,
    val id: Int,
    val startOffset: Int,
    val stopOffset: Int,
    val details: PersistedMessageAnnotationDetails? = null
)
