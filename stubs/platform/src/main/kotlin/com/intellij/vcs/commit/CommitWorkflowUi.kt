// Stand-in for the IntelliJ Platform's CommitWorkflowUi: a plain host implementation, not the real platform.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

/** The commit UI: the changes and unversioned files the user included. */
interface CommitWorkflowUi {
    val includedChanges: List<Change>
    val includedUnversionedFiles: List<FilePath>
}
