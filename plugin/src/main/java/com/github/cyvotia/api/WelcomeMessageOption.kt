package com.github.cyvotia.api

/**
 * Whether a new chat session opened by a query of the public chat API shows its welcome message.
 */
sealed class WelcomeMessageOption {
    object Show : WelcomeMessageOption()

    object Hide : WelcomeMessageOption()
}
