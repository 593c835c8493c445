// Stand-in for the IntelliJ Platform's ProjectLevelVcsManager: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** The project's VCS roots: the git work tree holding the project folder, when there is one. */
class ProjectLevelVcsManager private constructor(val project: Project) {
    private val git = AbstractVcs(project, "Git")

    /**
     * Runs git rev-parse on each read and yields at most one root, while the platform reads the
     * project's configured VCS mappings, which can list several roots and VCSs other than git.
     */
    val allVcsRoots: Array<VcsRoot>
        get() {
            val base = project.basePath ?: return emptyArray()
            val top = HostGit.topLevel(File(base)) ?: return emptyArray()
            val vf = LocalFileSystem.getInstance().findFileByPath(top.path) ?: return emptyArray()
            return arrayOf(VcsRoot(git, vf))
        }

    val allActiveVcss: Array<AbstractVcs> get() = if (allVcsRoots.isEmpty()) emptyArray() else arrayOf(git)

    fun hasActiveVcss(): Boolean = allVcsRoots.isNotEmpty()

    fun getVcsFor(file: VirtualFile?): AbstractVcs? = if (file != null && getVcsRootFor(file) != null) git else null

    fun getVcsRootFor(file: VirtualFile?): VirtualFile? =
        allVcsRoots.firstOrNull { file != null && (file.path == it.path.path || file.path.startsWith(it.path.path + "/")) }?.path

    companion object {
        private val KEY = Key.create<ProjectLevelVcsManager>("host.vcsManager")

        @JvmStatic
        fun getInstance(project: Project): ProjectLevelVcsManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return ProjectLevelVcsManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
