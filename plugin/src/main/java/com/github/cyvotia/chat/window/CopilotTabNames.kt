/*
 * Holds the Ask, Edit and Agent tab name constants and a list of them in that order.
 */
package com.github.cyvotia.chat.window

object CopilotTabNames {
    // Tab identifiers
    const val ASK = "Ask"
    const val EDIT = "Edit"
    const val AGENT = "Agent"

    /**
     * All available tab names for iteration
     */
    val allTabs: List<String> = listOf(ASK, EDIT, AGENT)
}
