package com.github.cyvotia.agent.message.contentRender

/** What the loading indicator of a response shows. */
interface LoadingIndicatorState {
    /** Whether the response is still being generated. */
    val isLoading: Boolean

    /** The text shown while loading. */
    val text: String
}
