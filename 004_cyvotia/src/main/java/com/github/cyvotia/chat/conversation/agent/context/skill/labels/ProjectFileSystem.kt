package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.iterateFiles
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * File system access within the [Project] scope.
 */
internal interface ProjectFileSystem {
    /**
     * Walks through [Project] files and invokes [block] for each non-ignored file.
     * @param [block] Operation to execute for each file.
     */
    fun walkProjectFiles(block: ProjectFile.() -> Unit)
}

internal fun ProjectFileSystem() = object : ProjectFileSystem {
    override fun walkProjectFiles(block: ProjectFile.() -> Unit) {
        // block is called only for files the filter keeps.
        project.iterateFiles(
            filter = getNotIgnoredFilter(),
            action = { file -> ProjectFile(file).block() }
        )
    }

    /**
     * Returns a filter matching files that are not ignored.
     */
    private fun getNotIgnoredFilter(): (VirtualFile) -> Boolean {
        // Both services are fetched once per walk, not once per file.
        val (index, fileStatusManager) = project.let { it.index to it.fileStatusManager }
        return { file -> !file.isIgnored(fileStatusManager, index) }
    }

    /**
     * Returns true if file is considered as ignored.
     * @receiver [VirtualFile] to check.
     * @param [fileStatusManager] Platform [FileStatusManager] service.
     * @param [index] [ProjectFileIndex] of the project.
     */
    private fun VirtualFile.isIgnored(
        fileStatusManager: FileStatusManager,
        index: ProjectFileIndex,
    ): Boolean {
        // The checks run in this order and any stops at the first match, so the index lookups run
        // only when the status and file type checks both fail.
        val checks = listOf<(VirtualFile) -> Boolean>(
            { it: VirtualFile -> fileStatusManager.getStatus(it) == FileStatus.IGNORED },
            { it -> FileTypeManager.getInstance().isFileIgnored(it) },
            { it -> runReadAction { index.isUnderIgnored(it) } },
            { it -> runReadAction { index.isExcluded(it) } }
        )
        return checks.any { check -> check(this) }
    }
}
