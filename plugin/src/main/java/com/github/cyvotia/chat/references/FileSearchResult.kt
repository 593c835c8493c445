package com.github.cyvotia.chat.references

import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

/**
 * Represents a file found during a [FileSearchService] search in a [Project].
 */
data class FileSearchResult(
    /**
     * The source of the search result.
     */
    val source: FileSource,
    /**
     * The file that matched the search query.
     */
    val file: VirtualFile,
    /**
     * The icon to display for the file.
     */
    val icon: Icon,
    /**
     * The name of the file.
     */
    val name: String,
    /**
     * A presentable version of the path for the file.
     */
    val presentablePath: String,
)
