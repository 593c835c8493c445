// Stand-in for the Git plugin's GitConfigUtil: a plain host implementation (`git config`), not the real plugin.
package git4idea.config

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object GitConfigUtil {
    const val USER_NAME: String = "user.name"
    const val USER_EMAIL: String = "user.email"

    /** `git config --get key` in [root]; null when not set. */
    @JvmStatic
    @Throws(VcsException::class)
    fun getValue(project: Project, root: VirtualFile, key: String): String? {
        val r = HostGit.run(File(root.path), "config", "--get", key)
        if (r.exitCode == -1) throw VcsException(r.stderr)
        return if (r.ok) r.stdout.trim().ifEmpty { null } else null
    }
}
