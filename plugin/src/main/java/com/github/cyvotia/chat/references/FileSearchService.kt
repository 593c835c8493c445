package com.github.cyvotia.chat.references

import com.intellij.openapi.progress.ProgressIndicator

/**
 * Finds files to attach to a chat question: the open editors, or a search by name.
 */
interface FileSearchService {
    fun getOpenFiles(limit: Int, excludedUris: Set<String>): List<FileSearchResult>

    fun search(
        query: String,
        resultsLimit: Int,
        excludedUris: Set<String>,
        resultConsumer: (List<FileSearchResult>) -> Unit,
    ): ProgressIndicator
}
