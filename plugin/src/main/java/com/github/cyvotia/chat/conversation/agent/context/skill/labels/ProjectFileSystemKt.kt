/*
 * Builds the default ProjectFileSystem, which passes a not-ignored filter and a wrapping callback
 * to the project's iterateFiles, so the caller's block receives File wrappers. The filter treats a
 * file as ignored if any one check matches: VCS status IGNORED, a project or workspace
 * configuration file, or the index reporting it as under an ignored location or excluded.
 */
@file:JvmName("ProjectFileSystemKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.platform.utils.getFileStatusManager
import com.github.cyvotia.platform.utils.getIndex
import com.github.cyvotia.platform.utils.iterateFiles
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VirtualFile

fun ProjectFileSystem(): ProjectFileSystem = object : ProjectFileSystem {
    // Because this is a getter, the index and status manager are looked up again on every walk
    // rather than cached.
    private val notIgnoredFilter: (VirtualFile) -> Boolean
        get() {
            val (index, fileStatusManager) = project.let { getIndex(it) to getFileStatusManager(it) }

            // A file is ignored as soon as any of these checks matches
            fun VirtualFile.isIgnored() =
                listOf<(VirtualFile) -> Boolean>(
                    { fileStatusManager.getStatus(it) == FileStatus.IGNORED },
                    { ProjectCoreUtil.isProjectOrWorkspaceFile(it) },
                    { index.isUnderIgnored(it) },
                    { index.isExcluded(it) },
                ).any { it(this) }

            return { file: VirtualFile -> !file.isIgnored() }
        }

    override fun walkProjectFiles(block: (ProjectFile) -> Unit) {
        // The filter and the File wrapping are applied to each file that iterateFiles passes to
        // this callback.
        project.iterateFiles(notIgnoredFilter) { block(File(it)) }
    }
}
