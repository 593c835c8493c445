// Stand-in for the Git plugin's GitRepository: a plain host implementation (reads the repository with `git`), not the real plugin.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitLocalBranch
import java.io.File

class GitRepository(val project: Project, val root: VirtualFile) {
    private val dir: File get() = File(root.path)

    /** The checked-out branch; null on a detached HEAD. */
    val currentBranch: GitLocalBranch?
        get() = HostGit.run(dir, "symbolic-ref", "--short", "-q", "HEAD").takeIf { it.ok }?.stdout?.trim()?.takeIf { it.isNotEmpty() }?.let { GitLocalBranch(it) }

    val remotes: Collection<GitRemote>
        get() = HostGit.run(dir, "remote").takeIf { it.ok }?.stdout?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.map { name -> GitRemote(name, HostGit.run(dir, "remote", "get-url", "--all", name).stdout.lines().map { it.trim() }.filter { it.isNotEmpty() }) }
            ?: emptyList()

    internal fun config(key: String): String? = HostGit.run(dir, "config", "--get", key).takeIf { it.ok }?.stdout?.trim()?.ifEmpty { null }
}
