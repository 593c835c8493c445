// Stand-in for the Git plugin's GitRemote: a plain host implementation, not the real plugin.
package git4idea.repo

class GitRemote(val name: String, val urls: List<String>) {
    val firstUrl: String? get() = urls.firstOrNull()
}
