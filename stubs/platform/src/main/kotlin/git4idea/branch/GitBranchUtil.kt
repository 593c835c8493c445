// Stand-in for the Git plugin's GitBranchUtil: a plain host implementation, not the real plugin.
package git4idea.branch

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRepository
import java.io.File

object GitBranchUtil {
    /** The repository that holds [file] (the project folder when null); null outside a repository. */
    @JvmStatic
    fun guessWidgetRepository(project: Project, file: VirtualFile?): GitRepository? {
        val dir = file?.path ?: project.basePath ?: return null
        val top = HostGit.topLevel(File(dir)) ?: return null
        return LocalFileSystem.getInstance().findFileByIoFile(top)?.let { GitRepository(project, it) }
    }
}
