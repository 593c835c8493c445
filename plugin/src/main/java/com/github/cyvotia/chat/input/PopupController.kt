package com.github.cyvotia.chat.input

/** A popup attached to a chat text input: opened and closed by the input, navigated with the keyboard. */
interface PopupController<T> {
    val isPopupEnabled: Boolean

    fun close()

    fun highlightPrevious()

    fun highlightNext()

    fun select(item: T?)
}
