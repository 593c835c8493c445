/*
 * Identifies a file by URI, with an optional range and pre-edit content.
 */
package com.github.cyvotia.edit.message.workingSet

data class FileEditReference(
    val uri: String,
    val range: FileEditReferenceRange? = null,
    val originalContent: String? = null,
) : EditReference
