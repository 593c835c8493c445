// Stand-in for the IntelliJ Platform's Change: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VirtualFile

/** A changed file: its text before (HEAD) and after (the working tree); either may be null (added / deleted). */
open class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
    enum class Type { MODIFICATION, NEW, DELETED, MOVED }

    val type: Type
        get() = when {
            beforeRevision == null -> Type.NEW
            afterRevision == null -> Type.DELETED
            beforeRevision.file != afterRevision.file -> Type.MOVED
            else -> Type.MODIFICATION
        }

    val fileStatus: FileStatus
        get() = when (type) { Type.NEW -> FileStatus.ADDED; Type.DELETED -> FileStatus.DELETED; else -> FileStatus.MODIFIED }

    val virtualFile: VirtualFile? get() = afterRevision?.file?.virtualFile

    override fun toString(): String = "Change($type, ${(afterRevision ?: beforeRevision)?.file})"
}
