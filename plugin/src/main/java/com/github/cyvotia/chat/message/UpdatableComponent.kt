package com.github.cyvotia.chat.message

/**
 * A component that the type writer fills chunk by chunk.
 */
interface UpdatableComponent {
    fun updateContent(content: String)

    fun noMoreUpdates()
}
