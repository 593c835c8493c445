// Stand-in for the Git plugin's GitLocalBranch: a plain host implementation (`git config`), not the real plugin.
package git4idea

import git4idea.repo.GitRepository

class GitLocalBranch(val name: String) {
    /** The remote branch this branch tracks (`branch.<name>.remote` and `.merge`), or null. */
    fun findTrackedBranch(repository: GitRepository): GitRemoteBranch? {
        val remoteName = repository.config("branch.$name.remote") ?: return null
        val merge = repository.config("branch.$name.merge")?.removePrefix("refs/heads/") ?: return null
        val remote = repository.remotes.firstOrNull { it.name == remoteName } ?: return null
        return GitRemoteBranch(remote, merge)
    }
}
