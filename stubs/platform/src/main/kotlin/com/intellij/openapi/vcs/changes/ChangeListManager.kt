// Stand-in for the IntelliJ Platform's ChangeListManager: a plain host implementation (`git status`), not the real platform.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vcs.LocalFilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** The working tree's changes against HEAD, read from `git status` on each call. */
class ChangeListManager private constructor(val project: Project) {
    /**
     * Only the first VCS root is consulted, so changes in any further root are never reported,
     * whereas the platform's ChangeListManager gathers changes across every registered root.
     */
    private fun root(): File? = ProjectLevelVcsManager.getInstance(project).allVcsRoots.firstOrNull()?.path?.path?.let { File(it) }

    private fun status(): List<Pair<String, String>> {
        val root = root() ?: return emptyList()
        val r = HostGit.run(root, "status", "--porcelain=v1", "-uall")
        if (!r.ok) return emptyList()
        return r.stdout.lineSequence().filter { it.length > 3 }.map { it.substring(0, 2) to it.substring(3).trim().removeSurrounding("\"") }.toList()
    }

    /**
     * Each read runs `git status` again and builds fresh Change objects, while the platform
     * answers from a cached state that its background updater refreshes.
     */
    val allChanges: Collection<Change>
        get() {
            val root = root() ?: return emptyList()
            return status().filter { it.first != "??" && it.first != "!!" }.map { (code, p) ->
                val (oldPath, newPath) = if (" -> " in p) p.substringBefore(" -> ") to p.substringAfter(" -> ") else p to p
                val before = if ('A' in code) null else HeadRevision(root, oldPath)
                val after = if ('D' in code) null else CurrentRevision(LocalFilePath(File(root, newPath).path, false))
                Change(before, after)
            }
        }

    val unversionedFilesPaths: List<FilePath>
        get() {
            val root = root() ?: return emptyList()
            return status().filter { it.first == "??" }.map { LocalFilePath(File(root, it.second).path, it.second.endsWith("/")) }
        }

    val affectedFiles: List<VirtualFile> get() = allChanges.mapNotNull { it.virtualFile }

    fun getChange(file: VirtualFile): Change? = allChanges.firstOrNull { (it.afterRevision ?: it.beforeRevision)?.file?.path == file.path }

    fun isUnversioned(file: VirtualFile): Boolean = unversionedFilesPaths.any { it.path == file.path }

    /** The HEAD text of [relative] (`git show HEAD:path`). */
    private class HeadRevision(private val root: File, private val relative: String) : ContentRevision {
        override val file: FilePath = LocalFilePath(File(root, relative).path, false)
        override val revisionNumber: String get() = "HEAD"
        override val content: String?
            get() {
                val r = HostGit.run(root, "show", "HEAD:$relative")
                if (!r.ok) throw VcsException(r.stderr.trim())
                return r.stdout
            }
    }

    /** The text on disk now. */
    class CurrentRevision(override val file: FilePath) : ContentRevision {
        override val revisionNumber: String get() = "current"
        override val content: String? get() = file.ioFile.takeIf { it.isFile }?.readText()
    }

    companion object {
        private val KEY = Key.create<ChangeListManager>("host.changeListManager")

        @JvmStatic
        fun getInstance(project: Project): ChangeListManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return ChangeListManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
