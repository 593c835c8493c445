package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Whether a project's files changed since its metadata was last scanned.
 */
internal data class ProjectStatus(
    @Volatile var hasChanges: Boolean,
) {
    /** Runs [block] only when there were changes, and clears the flag first. */
    fun update(block: () -> Unit) {
        if (!hasChanges) return
        hasChanges = false
        block()
    }
}
