package com.github.cyvotia.template

/**
 * Defines the interface for handling prompt template popups.
 */
interface PromptTemplatePopupHandler {
    /**
     * Updates the popup state based on the current editor content.
     * Shows, hides, or refreshes the popup as needed.
     */
    fun updateState(text: String)

    /** Closes any currently displayed popup. */
    fun close()

    /** Checks whether popup search mode is active. */
    fun isPopupEnabled(): Boolean

    /** Disposes resources held by this handler. */
    fun dispose()
}
