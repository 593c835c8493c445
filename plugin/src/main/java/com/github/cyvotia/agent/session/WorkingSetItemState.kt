package com.github.cyvotia.agent.session

/** Whether the agent proposed changes to a working set file that the user has not resolved yet. */
sealed class WorkingSetItemState {
    data object NoChange : WorkingSetItemState()

    /** The content the agent proposed. */
    data class PendingChanges(val content: String) : WorkingSetItemState()

    companion object {
        /** A file attached by the user: it has no changes. */
        val Attachment: WorkingSetItemState get() = NoChange
    }
}
