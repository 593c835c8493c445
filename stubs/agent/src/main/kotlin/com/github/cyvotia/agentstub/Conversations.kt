// Stand-in for the real agent: conversations and their turns (conversation/*). The stand-in model answers
// each turn from its prompt, its slash command and the files it references, streamed as $/progress.
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Keeps the conversations the client creates, answers `conversation/create` and `conversation/turn` with
 * the new turn's ids and then streams the reply (begin, one report per line, end) under the request's
 * `workDoneToken`.
 */
class Conversations(private val agent: Agent, private val server: Server, private val remoteAgents: RemoteAgents) {
    class Turn(val id: String, val request: String, var response: String = "", var rating: Int = 0)
    /** [skills]: the client's context skills, offered once when the conversation is created and asked on each of its turns. */
    class Conversation(val id: String, val source: String, val skills: List<String>, val turns: MutableList<Turn> = ArrayList())

    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val contextSkills = ContextSkills(server)
    private val streamer = Executors.newSingleThreadExecutor { r -> Thread(r, "conversation-stream").apply { isDaemon = true } }

    fun register() {
        server.onRequest("conversation/create") { params ->
            val p = params.asObj()
            val turns = p.arr("turns")?.mapNotNull { it.asObj() } ?: emptyList()
            val skills = p.obj("capabilities").arr("skills")?.mapNotNull { it.takeIf { s -> s.isJsonPrimitive }?.asString } ?: emptyList()
            val conversation = Conversation("conversation-" + UUID.randomUUID(), p.str("source") ?: "panel", skills)
            turns.dropLast(1).forEach { t ->
                conversation.turns.add(Turn(newTurnId(), text(t.get("request")), t.str("response") ?: ""))
            }
            conversations[conversation.id] = conversation
            startTurn(conversation, text(turns.lastOrNull()?.get("request")), p, turns.lastOrNull().str("agentSlug"))
        }
        server.onRequest("conversation/turn") { params ->
            val p = params.asObj()
            val conversation = conversations[p.requireStr("conversationId")]
                ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "Unknown conversation ${p.str("conversationId")}")
            startTurn(conversation, text(p?.get("message")), p, p.str("agentSlug"))
        }
        server.onRequest("conversation/destroy") { params ->
            conversations.remove(params.asObj().requireStr("conversationId"))
            "OK"
        }
        server.onRequest("conversation/turnDelete") { params ->
            val p = params.asObj()
            conversations[p.requireStr("conversationId")]?.turns?.removeIf { it.id == p.str("turnId") }
            "OK"
        }
        server.onRequest("conversation/rating") { params ->
            val p = params.asObj()
            val turn = conversations[p.str("conversationId")]?.turns?.firstOrNull { it.id == p.str("turnId") }
                ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "Unknown turn ${p.str("turnId")} of conversation ${p.str("conversationId")}")
            turn.rating = p.int("rating") ?: 0
            agent.logMessage(Agent.INFO, "turn ${turn.id} rated ${turn.rating}")
            "OK"
        }
        server.onRequest("conversation/copyCode") { params ->
            val p = params.asObj()
            agent.logMessage(Agent.INFO, "turn ${p.str("turnId")} code block ${p.int("codeBlockIndex")} copied (${p.int("copiedCharacters")} characters)")
            "OK"
        }
        server.onRequest("conversation/insertCode") { params ->
            val p = params.asObj()
            agent.logMessage(Agent.INFO, "turn ${p.str("turnId")} code block ${p.int("codeBlockIndex")} inserted (${p.int("totalCharacters")} characters)")
            "OK"
        }
        server.onRequest("conversation/modes") { params -> modes(params.asObj()) }
        server.onRequest("conversation/templates") {
            Model.COMMANDS.map { obj("id" to it, "shortDescription" to it, "description" to Model.DESCRIPTIONS.getValue(it),
                "scopes" to listOf("chat-panel", "agent-panel", "editor"), "source" to "builtin") } + agent.mcp.promptTemplates()
        }
        // The remote agents (extensions) are those of the data file.
        server.onRequest("conversation/agents") {
            remoteAgents.list().map { a -> obj("slug" to a.str("slug"), "name" to a.str("name"), "description" to a.str("description"), "avatarUrl" to a.str("avatarUrl")) }
        }
    }

    /** Turn ids, as conversation ids, stay unique across agent processes: the plugin stores them with its sessions. */
    private fun newTurnId() = "turn-" + UUID.randomUUID()

    /** A turn addressed to a remote agent that still needs the user's authorization only asks for it. */
    private fun startTurn(conversation: Conversation, request: String, p: JsonObject?, agentSlug: String?): JsonObject {
        if (agentSlug == CodingAgent.SLUG) return delegate(conversation, request, p)
        val remoteAgent = remoteAgents.find(agentSlug)
        val authorizationUri = remoteAgent?.let { remoteAgents.pendingAuthorization(it) }
        if (authorizationUri != null) {
            if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
            val token = p.str("workDoneToken") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing workDoneToken")
            val turn = Turn(newTurnId(), request).also { synchronized(conversation) { conversation.turns.add(it) } }
            val ids = arrayOf("conversationId" to conversation.id, "turnId" to turn.id)
            server.afterResponse {
                streamer.execute {
                    progress(token, obj("kind" to "begin", *ids))
                    progress(token, obj("kind" to "report", *ids, "unauthorized" to obj("userCode" to "", "verificationUri" to authorizationUri, "agentSlug" to agentSlug)))
                    progress(token, obj("kind" to "end", *ids))
                }
            }
            return obj(*ids, "agentSlug" to agentSlug)
        }
        return answerTurn(conversation, request, p, remoteAgent?.str("name"))
    }

    /**
     * A turn handed to the coding agent starts a job in the workspace folder's GitHub repository; the client is sent
     * the coding agent's message for the turn (`copilot/codingAgentMessage`) once the turn is reported.
     */
    private fun delegate(conversation: Conversation, request: String, p: JsonObject?): JsonObject {
        if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
        val token = p.str("workDoneToken") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing workDoneToken")
        val turn = Turn(newTurnId(), request).also { synchronized(conversation) { conversation.turns.add(it) } }
        val ids = arrayOf("conversationId" to conversation.id, "turnId" to turn.id)
        val message = agent.codingAgent.startJob(request, p.str("workspaceFolder") ?: agent.workspaceFolders.all().firstOrNull()?.first)
        server.afterResponse {
            streamer.execute {
                progress(token, obj("kind" to "begin", *ids))
                progress(token, obj("kind" to "report", *ids))
                if (message == null) {
                    val error = obj("message" to "The coding agent needs a GitHub repository: the workspace folder's .git/config names no github.com remote.")
                    return@execute progress(token, obj("kind" to "end", *ids, "error" to error))
                }
                Thread.sleep(TOOL_CALL_DELAY_MS)
                turn.response = message.str("title") ?: ""
                runCatching { server.request("copilot/codingAgentMessage", obj(*ids).also { m -> message.entrySet().forEach { m.add(it.key, it.value) } }).get() }
                progress(token, obj("kind" to "end", *ids))
            }
        }
        return obj(*ids, "agentSlug" to CodingAgent.SLUG)
    }

    /** Answers the turn; a remote agent's answer starts with its name. */
    private fun answerTurn(conversation: Conversation, request: String, p: JsonObject?, agentName: String?): JsonObject {
        if (agent.auth.user == null) throw RpcException(Agent.NOT_SIGNED_IN, "Not signed in")
        // A model whose policy is not enabled is refused, as the model service does, before any quota is used.
        val notEnabled = agent.models.notEnabled(p.str("model"))
        if (notEnabled == null) agent.quota.countChat()
        val token = p.str("workDoneToken") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing workDoneToken")
        val turn = Turn(newTurnId(), request)
        val title = synchronized(conversation) { conversation.turns.add(turn); if (conversation.turns.size == 1) Model.title(request) else null }
        // files that content exclusion blocks are not read, nor reported as used
        val references = p.arr("references")?.mapNotNull { it.asObj() }?.filterNot { agent.fileStatus.isBlocked(it.str("uri")) } ?: emptyList()
        val earlier = synchronized(conversation) { conversation.turns.dropLast(1).map { it.request } }
        // The reply comes from Model's fixed text rules, not from a language model, so the same
        // request, references, workspace files and earlier requests always give the same reply; it
        // is built in full here, before the response, and only streamed afterwards.
        val reply = (Model.answer(request, references.mapNotNull { readReference(it) }, workspaceFiles()) + Model.recall(earlier))
            .let { if (agentName == null) it else "$agentName: $it" }
        turn.response = reply
        val toolCalls = if (p.str("chatMode") == "Agent") agent.tools.callsFor(request, agent.workspaceFolders.all().firstNotNullOfOrNull { fileOf(it.first) }) else emptyList()
        val ids = arrayOf("conversationId" to conversation.id, "turnId" to turn.id)
        server.afterResponse {
            streamer.execute {
                progress(token, obj("kind" to "begin", *ids))
                if (notEnabled != null) {
                    val error = obj("message" to "$notEnabled is not enabled.", "code" to 400, "reason" to "model_not_supported", "modelName" to notEnabled)
                    return@execute progress(token, obj("kind" to "end", *ids, "error" to error))
                }
                if (references.isNotEmpty()) progress(token, obj("kind" to "report", *ids, "references" to references))
                // As a model's agent round does, a report names the turn before its tool calls are made.
                if (toolCalls.isNotEmpty() && references.isEmpty()) progress(token, obj("kind" to "report", *ids))
                // A model's round trip comes before its tool calls: by then the client holds the turn they belong to.
                if (toolCalls.isNotEmpty()) Thread.sleep(TOOL_CALL_DELAY_MS)
                val toolResults = agent.tools.run(toolCalls, conversation.id, turn.id)
                val resolved = contextSkills.resolve(conversation.id, turn.id, contextSkills.wanted(conversation.skills, request))
                val context = contextSkills.describe(resolved).trimEnd()
                val lead = toolResults + listOf(context).filter { it.isNotEmpty() }
                val text = if (lead.isEmpty()) reply else (lead.joinToString("\n") + "\n\n" + reply).also { turn.response = it }
                text.split("\n").forEachIndexed { i, line ->
                    Thread.sleep(STREAM_DELAY_MS)
                    progress(token, obj("kind" to "report", *ids, "reply" to if (i == 0) line else "\n" + line))
                }
                progress(token, obj("kind" to "end", *ids, "suggestedTitle" to title, "updatedDocuments" to inlineEdit(conversation, request, resolved)))
            }
        }
        return obj(*ids, "agentSlug" to null)
    }

    private fun progress(token: String, value: JsonObject) = server.notify("\$/progress", obj("token" to token, "value" to value))

    /** An inline chat's edit: the current editor's document (the test-context skill names it) with the change the prompt asks for. */
    private fun inlineEdit(conversation: Conversation, request: String, resolved: Map<String, JsonElement>): List<JsonObject>? {
        if (conversation.source != "inline") return null
        val uri = resolved["test-context"].asObj().str("currentFileUri") ?: return null
        val text = agent.documents.get(uri)?.text ?: return null
        return EditsConversations.edit(request, text)?.takeIf { it != text }?.let { listOf(obj("uri" to uri, "text" to it)) }
    }

    /** The text of a request: a plain string, or the text parts of a list of content parts. */
    private fun text(message: JsonElement?): String = when {
        message == null || message.isJsonNull -> ""
        message.isJsonPrimitive -> message.asString
        message.isJsonArray -> message.asJsonArray.mapNotNull { it.asObj().str("text") }.joinToString("\n")
        else -> message.asObj().str("text") ?: ""
    }

    /** A referenced file (its open document, else the file on disk), cut to the reference's lines if it has a range. */
    private fun readReference(reference: JsonObject): Model.Source? {
        val uri = reference.str("uri") ?: return null
        val text = agent.documents.get(uri)?.text ?: fileOf(uri)?.takeIf { it.isFile }?.readText() ?: return null
        val range = reference.obj("range")
        val name = uri.substringAfterLast('/')
        if (range == null) return Model.Source(name, text, 0)
        val first = range.obj("start").int("line") ?: 0
        val last = range.obj("end").int("line") ?: first
        val lines = text.split("\n")
        return Model.Source(name, lines.subList(first.coerceIn(0, lines.size), (last + 1).coerceIn(first.coerceIn(0, lines.size), lines.size)).joinToString("\n"), first)
    }

    private fun fileOf(uri: String): File? = runCatching { File(URI(uri)) }.getOrNull()

    /** Paths of the files in the workspace folders, relative to their folder. */
    private fun workspaceFiles(): List<String> = agent.workspaceFolders.all().flatMap { (uri, _) ->
        val root = fileOf(uri) ?: return@flatMap emptyList()
        root.walkTopDown().onEnter { !it.name.startsWith(".") || it == root }.filter { it.isFile }.take(MAX_FILES)
            .map { it.relativeTo(root).path }.toList()
    }

    /**
     * The built-in modes, then a custom agent for each `.github/agents/NAME.agent.md` of the workspace folders. Agent mode
     * may use every tool the plugin registered, a custom agent the tools its front matter's `tools:` names (else every one).
     */
    private fun modes(p: JsonObject?): List<JsonObject> {
        val allTools = obj("tools" to agent.tools.registered().toList())
        val builtIn = listOf("Ask", "Edit", "Agent").map {
            obj("id" to it, "name" to it, "kind" to it, "builtIn" to true, "customChatAgents" to allTools.takeIf { _ -> it == "Agent" })
        }
        val folders = p.arr("workspaceFolders")?.mapNotNull { it.asObj().str("uri") } ?: agent.workspaceFolders.all().map { it.first }
        val custom = folders.mapNotNull { fileOf(it) }.flatMap { root ->
            File(root, ".github/agents").listFiles { f -> f.name.endsWith(AGENT_FILE) }?.sortedBy { it.name } ?: emptyList()
        }.map { file ->
            val name = file.name.removeSuffix(AGENT_FILE)
            val description = file.readLines().firstOrNull { it.startsWith("description:") }?.substringAfter(':')?.trim()?.trim('"', '\'')
            val lines = file.readLines()
            obj("id" to file.toURI().toString(), "name" to name, "kind" to "Agent", "builtIn" to false, "description" to description,
                "handOffs" to handOffs(lines), "uri" to file.toPath().toUri().toString(), "model" to AgentFiles.model(lines),
                "customChatAgents" to (AgentFiles.tools(lines)?.let { obj("tools" to it) } ?: allTools))
        }
        return builtIn + custom
    }

    /** The `handoffs:` list of an agent file's front matter: items of `label:`, `agent:` (a mode name), `prompt:` and `send:`. */
    private fun handOffs(lines: List<String>): List<JsonObject> {
        if (lines.firstOrNull()?.trim() != "---") return emptyList()
        val front = lines.drop(1).takeWhile { it.trim() != "---" }
        val items = mutableListOf<MutableMap<String, String>>()
        for (line in front.dropWhile { it.trim() != "handoffs:" }.drop(1)) {
            if (!line.startsWith(" ") && !line.startsWith("-")) break
            val item = line.trim()
            if (item.startsWith("- ")) items.add(mutableMapOf())
            val kv = item.removePrefix("- ").split(":", limit = 2)
            if (kv.size == 2 && items.isNotEmpty()) items.last()[kv[0].trim()] = kv[1].trim().trim('"', '\'')
        }
        return items.map { obj("label" to it["label"].orEmpty(), "agent" to it["agent"].orEmpty(), "prompt" to it["prompt"].orEmpty(), "send" to (it["send"] == "true")) }
    }

    companion object {
        const val STREAM_DELAY_MS = 20L
        const val TOOL_CALL_DELAY_MS = 500L
        const val MAX_FILES = 2000
        const val AGENT_FILE = ".agent.md"
    }
}

/** The stand-in language model: deterministic text computed from the prompt, its slash command and its sources. */
object Model {
    /** A referenced file or selection: its name, its text and the number of its first line (0-based). */
    class Source(val name: String, val text: String, val firstLine: Int)

    private val declaration = Regex("""^\s*(?:(?:public|private|protected|internal|open|abstract|static|final|export|async|suspend|override|data)\s+)*(class|interface|object|enum|fun|def|function|record)\s+([A-Za-z_][A-Za-z0-9_]*)""")
    private val problem = Regex("""\b(TODO|FIXME|XXX)\b|!!|catch\s*\([^)]*\)\s*\{\s*}""")

    fun title(prompt: String): String = prompt.trim().split(Regex("\\s+")).take(6).joinToString(" ").ifEmpty { "New conversation" }

    /** The earlier requests of the conversation (those it was created with, and those asked in it), as the answer recalls them. */
    fun recall(earlier: List<String>): String =
        if (earlier.isEmpty()) "" else "\n\nEarlier in this conversation you asked: " + earlier.joinToString("; ") { "\"$it\"" } + "."

    /**
     * In this stub, answering is pattern matching. A leading slash word picks the command. The
     * explain, fix, tests and doc commands only list lines that the declaration and problem
     * regexes match in the sources. A plain question only lists the source lines and workspace
     * file names that contain its words. A language model, by contrast, writes its own text.
     */
    fun answer(prompt: String, sources: List<Source>, workspaceFiles: List<String>): String {
        val match = Regex("""^\s*/(\S+)\s*(.*)""", RegexOption.DOT_MATCHES_ALL).find(prompt)
        val command = match?.groupValues?.get(1)
        val question = (match?.groupValues?.get(2) ?: prompt).trim()
        val out = StringBuilder()
        when (command) {
            null -> ask(question, sources, workspaceFiles, out)
            "explain" -> each(sources, out, "explain") { s, d -> explain(s, d, out) }
            "fix" -> each(sources, out, "fix") { s, _ -> fix(s, out) }
            "tests" -> each(sources, out, "write tests for") { s, d -> tests(s, d, out) }
            "doc" -> each(sources, out, "document") { s, d -> doc(s, d, out) }
            else -> out.append("Unknown command `/").append(command).append("`. Known commands: ")
                .append(COMMANDS.joinToString(", ") { "`/$it`" }).append('.')
        }
        return out.toString().trimEnd()
    }

    private fun declarations(source: Source): List<Pair<String, Int>> = source.text.split("\n").mapIndexedNotNull { i, line ->
        declaration.find(line)?.let { "${it.groupValues[1]} ${it.groupValues[2]}" to source.firstLine + i + 1 }
    }

    private fun each(sources: List<Source>, out: StringBuilder, verb: String, block: (Source, List<Pair<String, Int>>) -> Unit) {
        if (sources.isEmpty()) {
            out.append("There is nothing to ").append(verb).append(": add a file or a selection to the question.")
            return
        }
        sources.forEach { s ->
            out.append("### ").append(s.name).append("\n\n")
            block(s, declarations(s))
            out.append("\n")
        }
    }

    private fun ask(question: String, sources: List<Source>, workspaceFiles: List<String>, out: StringBuilder) {
        val words = question.split(Regex("[^A-Za-z0-9_.-]+")).filter { it.length >= 3 }.map { it.lowercase() }.distinct()
        out.append("You asked: \"").append(question).append("\" (").append(question.split(Regex("\\s+")).count { it.isNotEmpty() })
            .append(" words).\n")
        sources.forEach { s ->
            val lines = s.text.split("\n")
            val hits = lines.withIndex().filter { (_, l) -> words.any { l.lowercase().contains(it) } }
            out.append("\n`").append(s.name).append("` has ").append(lines.size).append(" lines")
            if (hits.isEmpty()) out.append("; none mentions the words of the question.\n")
            else {
                out.append("; these mention the words of the question:\n")
                hits.take(MAX_ITEMS).forEach { (i, l) -> out.append("- line ").append(s.firstLine + i + 1).append(": `").append(l.trim()).append("`\n") }
            }
        }
        val files = workspaceFiles.filter { f -> words.any { f.substringAfterLast('/').lowercase().contains(it) } }
        if (files.isNotEmpty()) {
            out.append("\nFiles of the workspace whose names match the question:\n")
            files.take(MAX_ITEMS).forEach { out.append("- ").append(it).append("\n") }
        } else if (sources.isEmpty()) {
            out.append("\nNo file of the workspace matches the question (").append(workspaceFiles.size).append(" files searched).")
        }
    }

    private fun explain(s: Source, decls: List<Pair<String, Int>>, out: StringBuilder) {
        val lines = s.text.split("\n")
        out.append("It has ").append(lines.size).append(" lines, ").append(lines.count { it.isBlank() }).append(" of them blank.\n")
        if (decls.isEmpty()) out.append("It declares nothing; it is a fragment of code or text.\n")
        else {
            out.append("It declares:\n")
            decls.take(MAX_ITEMS).forEach { (d, line) -> out.append("- `").append(d).append("` (line ").append(line).append(")\n") }
        }
    }

    private fun fix(s: Source, out: StringBuilder) {
        val hits = s.text.split("\n").withIndex().filter { problem.containsMatchIn(it.value) }
        if (hits.isEmpty()) out.append("No TODO, FIXME, forced unwrap or empty catch block found.\n")
        else hits.take(MAX_ITEMS).forEach { (i, l) -> out.append("- line ").append(s.firstLine + i + 1).append(": `").append(l.trim()).append("` needs attention\n") }
    }

    private fun tests(s: Source, decls: List<Pair<String, Int>>, out: StringBuilder) {
        val functions = decls.filter { it.first.substringBefore(' ') in listOf("fun", "def", "function") }.map { it.first.substringAfter(' ') }
        if (functions.isEmpty()) {
            out.append("No function to test found.\n")
            return
        }
        out.append("```\n")
        functions.take(MAX_ITEMS).forEach { f -> out.append("test ").append(f).append(": call ").append(f).append(" and check its result\n") }
        out.append("```\n")
    }

    private fun doc(s: Source, decls: List<Pair<String, Int>>, out: StringBuilder) {
        if (decls.isEmpty()) out.append("Nothing to document.\n")
        decls.take(MAX_ITEMS).forEach { (d, line) ->
            out.append("- line ").append(line).append(": `/** The ").append(d.substringBefore(' ')).append(' ')
                .append(d.substringAfter(' ')).append(". */`\n")
        }
    }

    const val MAX_ITEMS = 20
    val COMMANDS = listOf("explain", "fix", "tests", "doc")
    val DESCRIPTIONS = mapOf("explain" to "Explain the referenced code", "fix" to "Find problems in the referenced code",
        "tests" to "Write tests for the referenced code", "doc" to "Document the referenced code")
}
