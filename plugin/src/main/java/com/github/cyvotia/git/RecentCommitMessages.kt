package com.github.cyvotia.git

/** First lines of recent commits of the repository and of the current user, as style examples. */
data class RecentCommitMessages(
    val repository: List<String>,
    val user: List<String>,
)
