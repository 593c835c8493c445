// Stand-in for the IntelliJ Platform's ContentRevision: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsException

/** A file's text at a revision: the HEAD version (`git show`) or the current text on disk. */
interface ContentRevision {
    @get:Throws(VcsException::class)
    val content: String?
    val file: FilePath
    val revisionNumber: String
}
