/*
 * Searches a project's files by name and lists the files open in editors. Each search first runs
 * the project-scope contributor on a pooled thread. Only when its results fall short of the limit
 * does it chain a libraries-scope search for the remaining slots, and the combined list goes to
 * the consumer. A generation counter is bumped under the object's lock, together with cancelling
 * the previous indicators, so callbacks from superseded searches drop their results.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.platform.utils.librariesScope
import com.github.cyvotia.platform.utils.projectScope
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.platform.utils.uri
import com.intellij.icons.AllIcons
import com.intellij.ide.actions.searcheverywhere.FileSearchEverywhereContributor
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ConcurrencyUtil

/**
 * Creates the [FileSearchService] responsible for searching for files
 * in a [Project].
 */
fun FileSearchService(project: Project): FileSearchService = object : FileSearchService {

    // Both contributors are created once, when the service is built; either may be null, in which
    // case its searches come back already cancelled.
    private val projectSearchService = searchService(project.projectScope)

    val librariesSearchService = searchService(project.librariesScope)

    val searchResultsFilter = SearchResultsFilter(project)

    private var previousProjectSearchProgressIndicator: ProgressIndicator? = null

    var previousLibrariesSearchProgressIndicator: ProgressIndicator? = null

    // Bumped on every search call. Callbacks compare it with the value they captured and discard
    // their results once a newer search has started.
    @Volatile
    private var searchGeneration = 0

    // Walks the open files in order, skipping excluded URIs, and stops once the collected count
    // reaches the limit.
    override fun getOpenFiles(limit: Int, excludedUris: Set<String>): List<FileSearchResult> {
        val searchResults = mutableListOf<FileSearchResult>()
        val openFiles = FileEditorManager.getInstance(project).openFiles

        for (file in openFiles) {
            if (!excludedUris.contains(file.uri)) {
                searchResults.add(toFileSearchResult(file))
            }
            if (searchResults.size >= limit) {
                break
            }
        }

        return searchResults
    }

    override fun search(
        query: String,
        resultsLimit: Int,
        excludedUris: Set<String>,
        resultConsumer: (List<FileSearchResult>) -> Unit
    ): ProgressIndicator {
        // Cancelling the old indicators and taking a new generation happen under one lock, so two
        // overlapping calls cannot claim the same generation.
        val generation = synchronized(this) {
            cancelPreviousSearch()
            ++searchGeneration
        }

        val allResults = mutableListOf<FileSearchResult>()

        val projectSearchProgressIndicator = search(
            projectSearchService,
            FileSource.PROJECT,
            query,
            resultsLimit,
            excludedUris
        ) { projectResults ->
            if (generation != searchGeneration) return@search
            allResults.addAll(projectResults)
            // When project results alone fill the limit, libraries are not searched; for example,
            // a limit of 10 with 12 project hits delivers the first 10.
            if (allResults.size >= resultsLimit) {
                resultConsumer(allResults.take(resultsLimit))
            } else {
                // Fill the remaining slots with results from the libraries
                val librariesSearchProgressIndicator = search(
                    librariesSearchService,
                    FileSource.LIBRARY,
                    query,
                    resultsLimit - allResults.size,
                    excludedUris
                ) { libraryResults ->
                    if (generation != searchGeneration) return@search
                    allResults.addAll(libraryResults)
                    resultConsumer(allResults.take(resultsLimit))
                }
                // The library search starts inside the project callback, possibly after search was
                // called again; if the generation moved on meanwhile, the new indicator is
                // cancelled instead of stored.
                synchronized(this) {
                    if (generation == searchGeneration) {
                        previousLibrariesSearchProgressIndicator = librariesSearchProgressIndicator
                    } else {
                        librariesSearchProgressIndicator.cancel()
                    }
                }
            }
        }

        // Only the project phase is returned; the next call cancels the library phase through the
        // stored field.
        previousProjectSearchProgressIndicator = projectSearchProgressIndicator

        return projectSearchProgressIndicator
    }

    private fun cancelPreviousSearch() {
        previousLibrariesSearchProgressIndicator?.cancel()
        previousProjectSearchProgressIndicator?.cancel()
    }

    fun search(
        searchService: FileSearchEverywhereContributor?,
        fileSource: FileSource,
        query: String,
        resultsLimit: Int,
        excludedUris: Set<String>,
        resultConsumer: (List<FileSearchResult>) -> Unit
    ): ProgressIndicator {

        val progressIndicator = EmptyProgressIndicator()

        // Without a contributor nothing runs and the consumer is never called.
        if (searchService == null) {
            progressIndicator.cancel()
            return progressIndicator
        }

        val searchTask = ConcurrencyUtil.underThreadNameRunnable("Copilot Chat File Search") {
            val searchResults = mutableListOf<FileSearchResult>()
            // Asks for extra items so that filtering still leaves enough: a limit of 10 with 3
            // excluded URIs requests 13.
            searchService
                .search(query, progressIndicator, resultsLimit + excludedUris.size)
                .items
                .forEach {
                    // Reading each item's virtual file and icon touches PSI, so it happens under a
                    // read action; items that are not files or directories are dropped.
                    runReadAction {
                        if (it is PsiFileSystemItem && !excludedUris.contains(it.virtualFile.uri)) {
                            searchResults.add(toFileSearchResult(it, fileSource))
                        }
                    }
                }
            resultConsumer(searchResults)
        }

        // The consumer is therefore invoked on a pooled thread, not the EDT.
        runOnPooledThread(searchTask)

        return progressIndicator
    }

    // Blocks until the EDT has built a contributor from a project-only data context, restricted to
    // the given scope.
    private fun searchService(globalSearchScope: GlobalSearchScope): FileSearchEverywhereContributor? {
        // The contributor has to be created on the EDT
        return runOnEdtAndWait {
            val dataContext = SimpleDataContext.getProjectContext(project)
            val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext)
            FileSearchEverywhereContributor(event).apply {
                setScope(ScopeDescriptor(globalSearchScope))
            }
        }
    }

    fun toFileSearchResult(
        item: PsiFileSystemItem,
        source: FileSource
    ) = FileSearchResult(
        source,
        item.virtualFile,
        item.getIcon(0),
        item.virtualFile.name,
        item.virtualFile.presentablePath
    )

    private fun toFileSearchResult(file: VirtualFile): FileSearchResult {
        // Files in source content count as project files; anything else is labelled as library.
        val source = ProjectFileIndex.getInstance(project).let {
            if (it.isInSourceContent(file)) FileSource.PROJECT else FileSource.LIBRARY
        }
        // Falls back to the plain text icon when no PSI file exists.
        val icon = PsiManager.getInstance(project).findFile(file)?.getIcon(0) ?: AllIcons.FileTypes.Text
        return FileSearchResult(source, file, icon, file.name, file.presentablePath)
    }

    // With base /p, /p/A.kt gives A.kt and /p/src/A.kt gives /src/A.kt; files outside /p, or a
    // null base path, keep the full path.
    private val VirtualFile.presentablePath: String
        get() {
            val configurationBasePath = project.basePath
            return configurationBasePath?.let {
                if (parent != null && configurationBasePath == parent.path) {
                    // File is in the project base directory, just return the name
                    name
                } else {
                    if (path.startsWith("$configurationBasePath/")) path.removePrefix(configurationBasePath) else path
                }
            } ?: path
        }
}
