package com.github.cyvotia.git

/** The diffs of the included changes, one unified diff per file. */
sealed class DiffResult {
    data class Success(val diffs: List<String>) : DiffResult()

    /** Nothing was included. */
    object NoChanges : DiffResult()

    /** Every file's diff was over the size limit. */
    object AllChangesOmitted : DiffResult()
}
