// Stand-in for the real agent: commit messages written from the diff (`git/commitGenerate`).
package com.github.cyvotia.agentstub

/**
 * `git/commitGenerate`: a commit message computed from the unified diffs the plugin sends (`changes`). The
 * subject says what happened to the files (Add when all are new, Remove when all are deleted, else Update;
 * one file by name, more by count) and keeps a `type:` prefix that the user's or the repository's recent
 * commits use; the body lists each file with its added and removed line counts. Needs a signed-in user.
 */
class Git(private val agent: Agent, private val server: Server) {
    private class FileChange(val path: String, val added: Int, val removed: Int, val created: Boolean, val deleted: Boolean)

    fun register() {
        server.onRequest("git/commitGenerate") { params ->
            if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
            val p = params.asObj()
            val files = p.arr("changes")?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.let(::parse) }.orEmpty()
            if (files.isEmpty()) throw RpcException(ErrorCodes.INVALID_PARAMS, "No changes to describe")
            val examples = listOf("userCommits", "recentCommits").flatMap { name -> p.arr(name)?.mapNotNull { it.asString }.orEmpty() }
            obj("commitMessage" to message(files, examples))
        }
    }

    private fun parse(diff: String): FileChange? {
        val lines = diff.lines()
        val header = lines.firstOrNull { it.startsWith("diff --git ") } ?: return null
        val body = lines.dropWhile { !it.startsWith("@@") }
        return FileChange(
            path = header.substringAfter(" b/", header.substringAfter("a/")),
            added = body.count { it.startsWith("+") },
            removed = body.count { it.startsWith("-") },
            created = "--- /dev/null" in lines,
            deleted = "+++ /dev/null" in lines,
        )
    }

    private fun message(files: List<FileChange>, examples: List<String>): String {
        val verb = when {
            files.all { it.created } -> "Add"
            files.all { it.deleted } -> "Remove"
            else -> "Update"
        }
        val what = if (files.size == 1) files[0].path.substringAfterLast('/') else "${files.size} files"
        val type = examples.firstNotNullOfOrNull { PREFIX.find(it)?.groupValues?.get(1) }
        val subject = if (type != null) "$type: ${verb.lowercase()} $what" else "$verb $what"
        return subject + "\n\n" + files.joinToString("\n") { "- ${it.path}: +${it.added} -${it.removed}" }
    }

    companion object {
        private val PREFIX = Regex("^([a-z]+)(\\([^)]*\\))?!?: ")
    }
}
