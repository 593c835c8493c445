package com.github.cyvotia.git

/** The outcome of a commit message generation: the message, or the bundle key of the error to show. */
sealed class CommitMessageResult {
    data class Success(val message: String) : CommitMessageResult()

    data class Error(val errorMessageKey: String) : CommitMessageResult()
}
