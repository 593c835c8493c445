package com.github.cyvotia.agent.message

/**
 * Whether an agent session shows its welcome message.
 */
enum class WelcomeMessageSetting {
    Default, None
}
