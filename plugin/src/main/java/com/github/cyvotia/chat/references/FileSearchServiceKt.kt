/*
 * Builds a FileSearchService that lists open editor files and runs two-stage file searches on
 * pooled threads. The project scope is searched first, and the library scope is searched only when
 * the project results fall short of the limit. The caller's consumer receives the combined list
 * once. Each new search cancels the indicators of the previous one and bumps a volatile generation
 * counter, so callbacks from an older search drop their results. Items are filtered by excluded
 * URIs and SearchResultsFilter, then mapped to FileSearchResult with an icon and a path relative
 * to the project base.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.platform.utils.executeOnPooledThread
import com.github.cyvotia.platform.utils.librariesScope
import com.github.cyvotia.platform.utils.newActionEvent
import com.github.cyvotia.platform.utils.projectScope
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.platform.utils.uri
import com.intellij.icons.AllIcons
import com.intellij.ide.actions.searcheverywhere.FileSearchEverywhereContributor
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ConcurrencyUtil

internal fun FileSearchService(project: Project): FileSearchService = object : FileSearchService {

    // Both contributors are created once, at construction, on the EDT. A null contributor makes
    // the private search return an already-cancelled indicator without ever calling its consumer.
    private val projectSearchService = searchService(project.projectScope)
    private val librariesSearchService = searchService(project.librariesScope)
    private val searchResultsFilter = SearchResultsFilter(project)
    private var previousProjectSearchProgressIndicator: ProgressIndicator? = null
    private var previousLibrariesSearchProgressIndicator: ProgressIndicator? = null
    // Incremented under the lock for each search. Callbacks compare their captured value with this
    // field to tell whether a newer search has superseded them.
    @Volatile
    private var searchGeneration = 0

    // The limit is checked after each file, so skipped excluded files do not count toward it.
    override fun getOpenFiles(limit: Int, excludedUris: Set<String>): List<FileSearchResult> {
        val results = mutableListOf<FileSearchResult>()
        for (file in FileEditorManager.getInstance(project).openFiles) {
            if (!excludedUris.contains(file.uri)) {
                results.add(file.toFileSearchResult())
            }
            if (results.size >= limit) {
                break
            }
        }
        return results
    }

    override fun search(
        query: String,
        resultsLimit: Int,
        excludedUris: Set<String>,
        resultConsumer: (List<FileSearchResult>) -> Unit,
    ): ProgressIndicator {
        // Cancelling and incrementing under one lock lets the library stage check the generation
        // and store its indicator atomically with respect to this step.
        val generation = synchronized(this) {
            cancelPreviousSearch()
            ++searchGeneration
        }

        val searchResults = mutableListOf<FileSearchResult>()
        val progressIndicator = search(
            searchService = projectSearchService,
            fileSource = FileSource.PROJECT,
            excludedUris = excludedUris,
            query = query,
            resultsLimit = resultsLimit,
        ) { projectFileSearchResults ->
            if (generation != searchGeneration) return@search
            // Runs on the pooled search thread once the project stage has finished.
            searchResults.addAll(projectFileSearchResults)

            // For example, with a limit of 10 and 4 project hits, the library stage is asked for
            // 6.
            if (searchResults.size < resultsLimit) {
                val librarySearchIndicator = search(
                    searchService = librariesSearchService,
                    fileSource = FileSource.LIBRARY,
                    excludedUris = excludedUris,
                    query = query,
                    resultsLimit = resultsLimit - searchResults.size,
                ) { libraryFileSearchResults ->
                    if (generation != searchGeneration) return@search
                    searchResults.addAll(libraryFileSearchResults)
                    resultConsumer(searchResults)
                }
                // A newer search may have started while the project stage ran, and its
                // cancelPreviousSearch would not have seen this indicator. So the library search
                // is cancelled here instead of being stored.
                synchronized(this) {
                    if (generation == searchGeneration) {
                        previousLibrariesSearchProgressIndicator = librarySearchIndicator
                    } else {
                        librarySearchIndicator.cancel()
                    }
                }
            } else {
                // The project stage filled the limit, so the library stage is skipped.
                resultConsumer(searchResults)
            }
        }
        // Stored so the next call can cancel it. The returned indicator covers only the project
        // stage, while cancelPreviousSearch stops both stages.
        previousProjectSearchProgressIndicator = progressIndicator
        return progressIndicator
    }

    private fun cancelPreviousSearch() {
        previousLibrariesSearchProgressIndicator?.cancel()
        previousProjectSearchProgressIndicator?.cancel()
    }

    /**
     * Schedules file search on pooled thread, the consumer is called only once with a list of all results found.
     */
    private fun search(
        searchService: FileSearchEverywhereContributor?,
        fileSource: FileSource,
        excludedUris: Set<String>,
        query: String,
        resultsLimit: Int,
        resultConsumer: (List<FileSearchResult>) -> Unit,
    ): ProgressIndicator {
        // The same indicator is handed to the contributor, so cancelling it stops that search.
        val progressIndicator = EmptyProgressIndicator()

        if (searchService == null) {
            progressIndicator.cancel()
            return progressIndicator
        }

        val searchTask = ConcurrencyUtil.underThreadNameRunnable("Copilot Chat File Search") {
            val results = mutableListOf<FileSearchResult>()
            // Asks for extra items to make up for excluded ones. For example, a limit of 5 with 3
            // excluded URIs requests 8.
            for (item in searchService.search(query, progressIndicator, resultsLimit + excludedUris.size).items) {
                // PSI access happens under a read action for each item.
                runReadAction {
                    if (item is PsiFileSystemItem) {
                        val vFile = item.virtualFile!!
                        if (!excludedUris.contains(vFile.uri) && searchResultsFilter.isNotExcluded(item)) {
                            results.add(item.toFileSearchResult(fileSource))
                        }
                    }
                }
            }
            // Called exactly once, even with an empty list.
            resultConsumer(results)
        }
        executeOnPooledThread(searchTask)
        return progressIndicator
    }

    // Building the contributor needs an action event, so it is done on the EDT while the caller
    // waits.
    private fun searchService(searchScope: GlobalSearchScope): FileSearchEverywhereContributor? =
        runOnEdtAndWait {
            FileSearchEverywhereContributor(project.newActionEvent())
                .apply { setScope(ScopeDescriptor(searchScope)) }
        }

    // Uses the text file icon when the item has none.
    private fun PsiFileSystemItem.toFileSearchResult(fileSource: FileSource) = FileSearchResult(
        source = fileSource,
        file = virtualFile!!,
        icon = getIcon(0) ?: AllIcons.FileTypes.Text,
        name = virtualFile!!.name,
        presentablePath = getPresentablePath(virtualFile!!),
    )

    private fun VirtualFile.toFileSearchResult() = FileSearchResult(
        source = if (ProjectFileIndex.getInstance(project).isInSourceContent(this)) FileSource.PROJECT else FileSource.LIBRARY,
        file = this,
        icon = PsiManager.getInstance(project).findFile(this)?.getIcon(0) ?: AllIcons.FileTypes.Text,
        name = this.name,
        presentablePath = getPresentablePath(this),
    )

    // With basePath /p, the file /p/a.kt gives "a.kt" and /p/src/a.kt gives "/src/a.kt" with its
    // leading slash kept. A file outside the base, or any file when there is no base path, keeps
    // its full path.
    private fun getPresentablePath(file: VirtualFile): String {
        val basePath = project.basePath ?: return file.path
        return if (file.parent != null && basePath == file.parent!!.path) file.name
        else if (file.path.startsWith("$basePath/")) file.path.removePrefix(basePath) else file.path
    }
}
