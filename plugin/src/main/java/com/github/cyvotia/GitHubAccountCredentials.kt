package com.github.cyvotia

/**
 * A GitHub account configured in the IDE that could sign in the plugin. Settings keep only [id] as
 * the preferred account; the dropdowns show [name].
 */
data class GitHubAccountCredentials(
    val id: String,
    val name: String,
    val server: String = "github.com",
) {
    override fun toString(): String = if (server == "github.com") name else "$name ($server)"
}
