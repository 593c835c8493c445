// Stand-in for the IntelliJ Platform (not part of the product): only what the plugin calls.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class ContributorSearchResult<T>(val items: List<T>, val hasMoreItems: Boolean)

/** Finds the files of the project whose name contains the pattern (ignoring case), within the scope. */
class FileSearchEverywhereContributor(private val event: AnActionEvent) {
    private var scope: ScopeDescriptor? = null

    fun setScope(scope: ScopeDescriptor) {
        this.scope = scope
    }

    fun search(pattern: String, progressIndicator: ProgressIndicator, elementsLimit: Int): ContributorSearchResult<Any> {
        val project = event.project ?: return ContributorSearchResult(emptyList(), false)
        val base = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
            ?: return ContributorSearchResult(emptyList(), false)
        val found = mutableListOf<VirtualFile>()
        // Matches only a case-insensitive substring of file names under the project's base folder,
        // unlike the platform's file search, which uses a fuzzy matcher with camel humps and path
        // fragments.
        VfsUtilCore.iterateChildrenRecursively(base, null) { file ->
            if (!file.isDirectory && file.name.contains(pattern, ignoreCase = true) &&
                scope?.scope?.contains(file) != false) found.add(file)
            !progressIndicator.isCanceled && found.size <= elementsLimit
        }
        val items = found.take(elementsLimit).mapNotNull { PsiManager.getInstance(project).findFile(it) }
        return ContributorSearchResult(items, found.size > elementsLimit)
    }
}
