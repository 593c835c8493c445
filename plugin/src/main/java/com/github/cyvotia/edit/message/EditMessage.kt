package com.github.cyvotia.edit.message

import com.github.cyvotia.edit.message.workingSet.EditReference
import com.github.cyvotia.edit.message.workingSet.FileEditReference

/** A user's edit request with the working set it applies to. */
data class EditMessage(
    val content: String,
    val workingSet: List<EditReference> = emptyList(),
) {
    fun hasRestorableFiles(): Boolean = workingSet.any { it is FileEditReference && it.originalContent != null }
}
