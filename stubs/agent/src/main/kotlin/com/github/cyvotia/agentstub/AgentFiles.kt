// Stand-in for the real agent: the front matter of custom agent files (`.github/agents/NAME.agent.md`) and the tools
// turned on or off for a chat mode (conversation/updateToolsStatus).
package com.github.cyvotia.agentstub

import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the `model:` and `tools:` of an agent file's front matter (tools as a flow list `['a', 'b']` or as
 * `- a` lines) and answers `conversation/updateToolsStatus`: for a custom agent (`customChatModeId`, the agent
 * file's URI) the tools that are on are written back as the file's `tools:` list; for a built-in mode
 * (`chatModeKind`) they are kept for it. The answer is the tools with their new status.
 */
class AgentFiles(private val server: Server) {
    private val modeStatuses = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    fun register() {
        server.onRequest("conversation/updateToolsStatus") { params ->
            val p = params.asObj()
            val statuses = LinkedHashMap<String, Boolean>()
            p.arr("tools")?.mapNotNull { it.asObj() }?.forEach { t -> t.str("name")?.let { statuses[it] = t.str("status") != "disabled" } }
            val custom = p.str("customChatModeId")
            if (custom != null) {
                val file = runCatching { File(URI(custom)) }.getOrNull()?.takeIf { it.isFile }
                    ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No agent file $custom")
                writeTools(file, statuses.filterValues { it }.keys.toList())
            } else {
                modeStatuses.getOrPut(p.str("chatModeKind") ?: "Agent") { ConcurrentHashMap() }.putAll(statuses)
            }
            statuses.map { (name, on) -> obj("name" to name, "description" to "", "isEnabled" to on) }
        }
    }

    companion object {
        /** The lines of the front matter of [lines] (between the first line `---` and the next). */
        private fun frontMatter(lines: List<String>): List<String> =
            if (lines.firstOrNull()?.trim() != "---") emptyList() else lines.drop(1).takeWhile { it.trim() != "---" }

        private fun value(line: String): String = line.substringAfter(':').trim().trim('"', '\'')

        /** The `model:` of an agent file, if it names one. */
        fun model(lines: List<String>): String? =
            frontMatter(lines).firstOrNull { it.startsWith("model:") }?.let { value(it) }?.takeIf { it.isNotEmpty() }

        /** The `tools:` of an agent file, null when it lists none. */
        fun tools(lines: List<String>): List<String>? {
            val front = frontMatter(lines)
            val at = front.indexOfFirst { it.startsWith("tools:") }
            if (at < 0) return null
            val inline = front[at].substringAfter(':').trim()
            if (inline.startsWith("[")) {
                return inline.removePrefix("[").substringBeforeLast(']').split(',').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
            }
            return front.drop(at + 1).takeWhile { it.trimStart().startsWith("- ") }.map { it.trimStart().removePrefix("- ").trim().trim('"', '\'') }
        }

        /** Replaces the `tools:` entry of [file]'s front matter (or adds one at its end) by the flow list [tools]. */
        fun writeTools(file: File, tools: List<String>) {
            val lines = file.readLines().toMutableList()
            if (lines.firstOrNull()?.trim() != "---") {
                lines.addAll(0, listOf("---", "---"))
            }
            val end = lines.drop(1).indexOfFirst { it.trim() == "---" } + 1
            val entry = "tools: [" + tools.joinToString(", ") { "'$it'" } + "]"
            val at = (1 until end).firstOrNull { lines[it].startsWith("tools:") }
            if (at == null) {
                lines.add(end, entry)
            } else {
                var last = at
                while (last + 1 < end && lines[last + 1].trimStart().startsWith("- ")) last++
                for (i in last downTo at) lines.removeAt(i)
                lines.add(at, entry)
            }
            file.writeText(lines.joinToString("\n") + "\n")
        }
    }
}
