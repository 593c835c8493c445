// Stand-in for the Git plugin's GitRemoteBranch: a plain host implementation, not the real plugin.
package git4idea

import git4idea.repo.GitRemote

class GitRemoteBranch(val remote: GitRemote, val nameForRemoteOperations: String) {
    val name: String get() = "${remote.name}/$nameForRemoteOperations"
}
