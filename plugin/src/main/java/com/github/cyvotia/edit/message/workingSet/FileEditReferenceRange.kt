package com.github.cyvotia.edit.message.workingSet

/** The lines of a file an edit reference is limited to. */
data class FileEditReferenceRange(val startLine: Int, val endLine: Int)
