package com.github.cyvotia.git

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

/** The changes and unversioned files included in the commit dialog when generation started. */
data class CapturedCommitData(
    val includedChanges: List<Change>,
    val includedUnversionedFiles: List<FilePath>,
)
