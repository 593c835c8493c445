package com.github.cyvotia.services

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

/**
 * Finds the project's files and folders by name for the context popup. Files or folders whose
 * URI is in `excludedFiles` are left out.
 */
@Service(Service.Level.PROJECT)
class FileSearchService(private val project: Project) {

    /**
     * Files whose name contains [query], ignoring case; for a blank query, the files open in the
     * editors.
     */
    fun searchFiles(query: String, maxResults: Int, excludedFiles: Set<String>): List<VirtualFile> {
        if (query.isBlank()) {
            return FileEditorManager.getInstance(project).openFiles
                .filter { !excludedFiles.contains(VirtualFileUri.from(it).uri) }
                .take(maxResults)
        }
        return search(query, maxResults, excludedFiles) { !it.isDirectory }
    }

    /** Folders whose name contains [query], ignoring case. */
    fun searchDirectories(query: String, maxResults: Int, excludedFiles: Set<String>): List<VirtualFile> =
        search(query, maxResults, excludedFiles) { it.isDirectory }

    private fun search(
        query: String,
        maxResults: Int,
        excludedFiles: Set<String>,
        kind: (VirtualFile) -> Boolean,
    ): List<VirtualFile> {
        val results = mutableListOf<VirtualFile>()
        val roots = ProjectFileIndex.getInstance(project)
        runReadAction {
            roots.iterateContent { file ->
                if (kind(file) && file.name.contains(query, ignoreCase = true) &&
                    !excludedFiles.contains(VirtualFileUri.from(file).uri)
                ) {
                    results.add(file)
                }
                results.size < maxResults
            }
        }
        return results
    }

    companion object {
        fun getInstance(project: Project): FileSearchService = project.service()
    }
}
