/*
 * How the agent makes its network requests, sent to it with the editor settings.
 */
package com.github.cyvotia.lang.agent.commands

enum class FetchStrategy {
    Auto,
    Client,
    Native,
}
