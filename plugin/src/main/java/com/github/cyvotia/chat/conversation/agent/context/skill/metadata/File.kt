/*
 * Adapts an IntelliJ VirtualFile, paired with its project, to the ProjectFile view that the
 * metadata code uses. Path, name, extension and the directory flag are copied once at
 * construction. Parent, children and the ignored check are recomputed on every access, and related
 * virtual files are wrapped with the same project.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents a file as a data class.
 *
 * @param virtualFile The IntelliJ Virtual File to create the File from.
 * @param project The associated project for the file.
 */
internal data class File(
        val virtualFile: VirtualFile,
        val project: Project
) : ProjectFile {

    override val path: String = virtualFile.path

    override val name: String = virtualFile.name

    override val extension: String? = virtualFile.extension

    override val isDirectory: Boolean = virtualFile.isDirectory

    override val parent: File?
        get() = virtualFile.parent?.let { file -> toFile(file) }

    override val children: List<ProjectFile>
        get() =
                try {
                    // A null child array or any thrown error yields an empty list, so callers
                    // cannot tell a failed listing from an empty directory.
                    virtualFile.children?.map { file -> toFile(file) } ?: emptyList()
                } catch (e: Throwable) {
                    emptyList()
                }

    override val isIgnored: Boolean
        get() {

            val index = project.index
            val fileStatusManager = project.fileStatusManager

            // A file counts as ignored when its VCS status is IGNORED, when it is a project or
            // workspace file, or when the index puts it under an ignored or excluded root. The
            // index checks run inside a read action.
            val checks =
                    listOf<(VirtualFile) -> Boolean>(
                            { file -> fileStatusManager.getStatus(file) == FileStatus.IGNORED},
                            { file -> ProjectCoreUtil.isProjectOrWorkspaceFile(file) },
                            { file -> runReadAction { index.isUnderIgnored(file) } },
                            {  file -> runReadAction { index.isExcluded(file) } },
                    )

            // any stops at the first true check, so the later index lookups are skipped.
            return checks.any { check -> check(virtualFile)}
        }

    override fun read(): String =
            try {
                // Any failure while loading returns an empty string, which makes an unreadable
                // file look empty.
                VfsUtil.loadText(virtualFile)
            } catch (e: Throwable) {
                ""
            }

    private fun toFile(file: VirtualFile) =
            File(file, project)
}
