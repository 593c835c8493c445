// Stand-in for the IntelliJ Platform's FileStatusManager: a plain host implementation (asks `git status`), not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class FileStatusManager private constructor(val project: Project) {
    /** The git status of [file]: ignored, unversioned, added, modified, deleted or not changed (not changed outside git). */
    fun getStatus(file: VirtualFile): FileStatus {
        val io = File(file.path)
        val dir = if (file.isDirectory) io else io.parentFile ?: return FileStatus.NOT_CHANGED
        val r = HostGit.run(dir, "status", "--porcelain", "--ignored", "--", io.path)
        if (!r.ok) return FileStatus.NOT_CHANGED
        val line = r.stdout.lineSequence().firstOrNull { it.length > 3 } ?: return FileStatus.NOT_CHANGED
        val code = line.substring(0, 2)
        return when {
            code == "!!" -> FileStatus.IGNORED
            code == "??" -> FileStatus.UNKNOWN
            'A' in code -> FileStatus.ADDED
            'D' in code -> FileStatus.DELETED
            else -> FileStatus.MODIFIED
        }
    }

    fun fileStatusesChanged() {}
    fun fileStatusChanged(file: VirtualFile?) {}

    companion object {
        private val KEY = Key.create<FileStatusManager>("host.fileStatusManager")

        @JvmStatic
        fun getInstance(project: Project): FileStatusManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return FileStatusManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
