/*
 * Four strings describing an annotation, each with a separate UI form.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageAnnotationDetails(
    val type: String,
    val description: String,
    val uiType: String,
    val uiDescription: String
)
