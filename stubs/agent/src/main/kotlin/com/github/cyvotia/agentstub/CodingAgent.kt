// Stand-in for the real agent: the cloud coding agent's jobs (`codingAgent/*`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The coding agent's jobs read from a data file instead of the remote service: [jobsFile]
 * (`coding-agent-jobs.json` in the agent's state folder) holds `{"pullRequests": [...]}`, each with
 * `id`, `number`, `title`, `htmlUrl`, `draft`, `repository` (`owner.login`, `name`), `copilotWorkStatus`
 * and its changed `files` (`filename`, `status`). A search returns the jobs of the repositories that the
 * workspace folder's `.git/config` names as GitHub remotes. Cancelling a job in progress ends it unfinished: its
 * `copilotWorkStatus` becomes `ERROR` (the plugin's statuses have no cancelled one), written back to [jobsFile].
 * A chat turn handed to the coding agent starts a job ([startJob]).
 */
class CodingAgent(private val jobsFile: Path) {
    fun register(server: Server) {
        server.onRequest("codingAgent/searchJobs") { params ->
            val repositories = remotes(params.asObj().str("workspaceFolder"))
            obj("pullRequests" to arr(jobs().filter { repositoryOf(it) in repositories }.map { job ->
                job.deepCopy().also { it.remove("files") }
            }))
        }
        server.onRequest("codingAgent/listChangedFiles") { params ->
            val p = params.asObj()
            val repository = "${p.requireStr("owner")}/${p.requireStr("repository")}"
            val job = jobs().firstOrNull { repositoryOf(it) == repository && it.int("number") == p.int("number") }
                ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No job #${p.int("number")} in $repository")
            obj("files" to (job.arr("files") ?: arr(emptyList<Any>())))
        }
        server.onRequest("codingAgent/cancelJob") { params ->
            val p = params.asObj()
            val repository = "${p.requireStr("owner")}/${p.requireStr("repository")}".lowercase()
            val state = state()
            val job = state.arr("pullRequests")?.mapNotNull { it.asObj() }?.firstOrNull {
                repositoryOf(it) == repository && it.str("id") == p.str("id") && it.str("copilotWorkStatus") == "IN_PROGRESS"
            } ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No job ${p.str("id")} in progress in $repository")
            job.addProperty("copilotWorkStatus", "ERROR")
            Files.writeString(jobsFile, gson.toJson(state))
            obj()
        }
    }

    /**
     * Starts a job for [task] in the first GitHub repository of [folderUri]: a draft pull request in progress, numbered
     * after the repository's others, is added to [jobsFile]. Gives the message for the turn (`title`, `description`,
     * `prLink`), or null when the folder names no GitHub remote.
     */
    @Synchronized
    fun startJob(task: String, folderUri: String?): JsonObject? {
        val repository = remotes(folderUri).firstOrNull() ?: return null
        val state = state() ?: obj("pullRequests" to arr(emptyList<Any>()))
        val number = (jobs().filter { repositoryOf(it) == repository }.mapNotNull { it.int("number") }.maxOrNull() ?: 0) + 1
        val url = "https://github.com/$repository/pull/$number"
        val (owner, name) = repository.split('/')
        state.arr("pullRequests")!!.add(obj("id" to "PR_${owner}_${name}_$number", "number" to number, "title" to Model.title(task),
            "htmlUrl" to url, "draft" to true, "repository" to obj("owner" to obj("login" to owner), "name" to name),
            "copilotWorkStatus" to "IN_PROGRESS", "files" to arr(emptyList<Any>())))
        Files.createDirectories(jobsFile.parent)
        Files.writeString(jobsFile, gson.toJson(state))
        return obj("title" to "Coding agent started pull request #$number", "prLink" to url,
            "description" to "The coding agent works on \"$task\" in $repository and reports its changes in draft pull request #$number.")
    }

    private fun jobs(): List<JsonObject> = state().arr("pullRequests")?.mapNotNull { it.asObj() } ?: emptyList()

    private fun state(): JsonObject? = if (Files.isRegularFile(jobsFile)) JsonParser.parseString(Files.readString(jobsFile)).asObj() else null

    private fun repositoryOf(job: JsonObject): String {
        val repository = job.obj("repository")
        return "${repository.obj("owner").str("login")}/${repository.str("name")}".lowercase()
    }

    /** The `owner/name` of each GitHub remote in the folder's git configuration. */
    private fun remotes(folderUri: String?): Set<String> {
        val folder = folderUri?.let { if (it.startsWith("file:")) Paths.get(URI(it)) else Paths.get(it) } ?: return emptySet()
        val config = folder.resolve(".git").resolve("config")
        if (!Files.isRegularFile(config)) return emptySet()
        return Files.readAllLines(config).mapNotNull { line ->
            REMOTE.find(line.trim())?.let { "${it.groupValues[1]}/${it.groupValues[2]}".lowercase() }
        }.toSet()
    }

    companion object {
        const val JOBS_FILE = "coding-agent-jobs.json"
        /** The agent slug of the turns the chat hands to the coding agent. */
        const val SLUG = "github-copilot-coding-agent"
        private val REMOTE = Regex("""^url\s*=\s*\S*github\.com[:/]([^/\s]+)/([^/\s]+?)(?:\.git)?/?$""")
    }
}
