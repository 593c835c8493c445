/*
 * Keeps a per-URI cache of file status results for the open files of every project, and answers
 * exclusion queries from it. Construction checks the open files of projects present now and of
 * those opened later, once each is initialized, and attaches one shared listener that checks files
 * as they open and drops their entries as they close. A file with no cached result counts as not
 * excluded; statusFutures lets callers wait for a pending check.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.status.FileStatusService
import com.github.cyvotia.status.isBlocked

import io.ktor.util.collections.ConcurrentMap

import java.util.concurrent.CompletableFuture

class CachingContentExclusionStatusService(
    private val fileStatusService: FileStatusService = FileStatusService.DEFAULT,
    private val projectService: ProjectService<Project> = StatusProjectService()
) : ContentExclusionStatusService {

    internal val results = ConcurrentMap<String, CheckFileStatusResult>()
    private val statusFutures = ConcurrentMap<String, CompletableFuture<Void>>()

    init {
        initOpenFilesAndFileListeners()
    }

    override fun isExcluded(fileUri: String): Boolean =
        results[fileUri]?.isBlocked() ?: false

    override fun isExcludedFuture(fileUri: String): CompletableFuture<Void>? =
        statusFutures[fileUri]

    /**
     * Null both for files that are not blocked and for files not yet checked.
     */
    override fun blockedReason(fileUri: String): String? =
        if (isExcluded(fileUri)) {
            results[fileUri]?.reason
        } else null

    private fun initOpenFilesAndFileListeners() {
        val fileListener = contentExclusionFileListener()

        projectService.getAllProjects().forEach { project ->
            project.runWhenInitialized {
                checkOpenFiles(project.allOpenFiles)
            }
            project.addFileListener(fileListener)
        }

        projectService.onProjectOpened { project ->
            project.runWhenInitialized {
                checkOpenFiles(project.allOpenFiles)
            }
            project.addFileListener(fileListener)
        }
    }

    internal fun checkOpenFiles(openFiles: List<EditorFile>) {
        openFiles.forEach { fetchAndCacheStatus(it.uri) }
    }

    private fun contentExclusionFileListener() = object : FileListener {
        override fun fileOpened(file: EditorFile) {
            fetchAndCacheStatus(file.uri)
        }

        // Dropping both entries lets a reopened file be checked again.
        override fun fileClosed(file: EditorFile) {
            val fileUri = file.uri
            results.remove(fileUri)
            statusFutures.remove(fileUri)
        }
    }

    internal fun fetchAndCacheStatus(fileUri: String) {
        // A pending or finished check for the URI stops a second request.
        if (statusFutures.containsKey(fileUri) || results.containsKey(fileUri)) return

        val future = statusFutures.computeIfAbsent(fileUri) { CompletableFuture() }
        fileStatusService.checkFileStatus(
            fileUri,
            {
                // A failed status check treats the file as included
                if (statusFutures[fileUri] === future) {
                    results[fileUri] = CheckFileStatusResult("included", "")
                }
                future.complete(null)
            },
            {
                // A result that lands after the file was closed, or after it was reopened with a
                // new future, is not stored; the future is still completed to release waiters.
                if (statusFutures[fileUri] === future) {
                    results[fileUri] = it
                }
                future.complete(null)
            }
        )
    }
}
