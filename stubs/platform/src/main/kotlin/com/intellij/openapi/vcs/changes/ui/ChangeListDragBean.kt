// Stand-in for the IntelliJ Platform's ChangeListDragBean: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

/** What is dragged out of the changes view: changes and unversioned or ignored files. */
class ChangeListDragBean(
    val changes: List<Change> = emptyList(),
    val unversionedFiles: List<FilePath> = emptyList(),
    val ignoredFiles: List<FilePath> = emptyList(),
)
