// Stand-in for the real agent: the client's own tools (conversation/registerTools, conversation/unregisterTools)
// and the calls of them (conversation/invokeClientTool) that a turn makes when its prompt asks plainly for one,
// each put to the user first (conversation/invokeClientToolConfirmation) where the settings do not approve it.
package com.github.cyvotia.agentstub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the tools the client registered, by name, and asks the client to run one of them. [callsFor] reads the
 * stand-in model's tool calls from a prompt; [run] makes them one after another.
 */
class Tools(private val server: Server, private val settings: () -> JsonElement? = { null }) {
    /** A call of a client tool: its name and input. */
    class Call(val name: String, val input: JsonObject)

    private val tools = ConcurrentHashMap<String, JsonObject>()

    /** The MCP servers, whose tools a call may name too (set by the agent). */
    var mcp: Mcp? = null
    private val callIds = AtomicInteger()

    fun register() {
        server.onRequest("conversation/registerTools") { params ->
            params.asObj().arr("tools")?.mapNotNull { it.asObj() }?.forEach { tool -> tool.str("name")?.let { tools[it] = tool } }
            tools.values.sortedBy { it.str("name") }
        }
        server.onRequest("conversation/unregisterTools") { params ->
            params.asObj().arr("toolIds")?.forEach { id -> if (id.isJsonPrimitive) tools.remove(id.asString) }
            tools.values.sortedBy { it.str("name") }
        }
    }

    /** The names of the registered tools. */
    fun registered(): Set<String> = tools.keys.toSortedSet()

    /**
     * Asks the client to run [call] (conversation/invokeClientTool); completes with the client's answer. Must not
     * be waited for on the thread that reads the client's messages.
     */
    fun invoke(call: Call, conversationId: String, turnId: String, roundId: Int, toolCallId: String): CompletableFuture<JsonElement?> {
        if (!tools.containsKey(call.name)) {
            return CompletableFuture.failedFuture(RpcException(ErrorCodes.INVALID_PARAMS, "The client has no tool ${call.name}"))
        }
        return server.request(
            "conversation/invokeClientTool",
            obj(
                "name" to call.name,
                "input" to call.input,
                "conversationId" to conversationId,
                "turnId" to turnId,
                "toolCallId" to toolCallId,
                "roundId" to roundId,
            )
        )
    }

    /** Asks the user, through the client, whether [call] may run; true only for "accept". */
    private fun confirmed(call: Call, conversationId: String, turnId: String, toolCallId: String, roundId: Int, reason: String): Boolean {
        val answer = server.request(
            "conversation/invokeClientToolConfirmation",
            obj(
                "name" to call.name,
                "input" to call.input,
                "title" to when {
                    call.name == "run_in_terminal" -> "Run command in terminal"
                    mcp?.hasTool(call.name) == true -> "Run MCP tool ${call.name}"
                    else -> "Edit ${call.input.str("filePath")}"
                },
                "message" to reason,
                "conversationId" to conversationId,
                "turnId" to turnId,
                "toolCallId" to toolCallId,
                "roundId" to roundId,
            )
        ).get().asObj()
        return answer.str("result") == "accept"
    }

    /**
     * Why [call] must be confirmed, or null when the settings (`github.copilot.agent`) approve it: all tools when
     * `toolConfirmAutoApprove` is on; a command when each of its parts matches only approving terminal rules; an edit
     * unless the first edit rule whose pattern matches the file does not approve it.
     */
    private fun confirmationReason(call: Call): String? {
        val agent = settings().asObj().obj("github").obj("copilot").obj("agent")
        if (agent.bool("toolConfirmAutoApprove") == true) return null
        val tools = agent.obj("tools")
        return when (call.name) {
            "run_in_terminal" -> call.input.str("command")?.takeUnless { terminalApproved(it, tools.obj("terminal").obj("autoApprove")) }
            "create_file", "insert_edit_into_file" -> call.input.str("filePath")?.let { path ->
                editRule(path, tools.obj("edit").arr("autoApprove"))?.takeIf { it.bool("isAutoApprove") != true }
                    ?.let { "$path: ${it.str("description") ?: it.str("pattern")}" }
            }
            else -> if (mcp?.hasTool(call.name) == true) "The MCP tool ${call.name} wants to run" else null
        }
    }

    private fun terminalApproved(command: String, rules: JsonObject?): Boolean {
        val entries = rules?.entrySet()?.map { it.key to (it.value.isJsonPrimitive && it.value.asBoolean) } ?: return false
        return command.split(Regex("&&|\\|\\||;|\\|")).map { it.trim() }.filter { it.isNotEmpty() }.all { part ->
            val matching = entries.filter { (rule, _) -> ruleMatches(rule, part) }
            matching.isNotEmpty() && matching.all { it.second }
        }
    }

    /** A rule is a bare command name, or `/pattern/flags` matched against the whole part. */
    private fun ruleMatches(rule: String, part: String): Boolean {
        val end = rule.lastIndexOf('/')
        if (!rule.startsWith("/") || end <= 0) return part.substringBefore(' ') == rule
        val options = if ('i' in rule.substring(end)) setOf(RegexOption.IGNORE_CASE) else emptySet()
        return Regex(rule.substring(1, end), options).containsMatchIn(part)
    }

    private fun editRule(path: String, rules: JsonArray?): JsonObject? = rules?.mapNotNull { it.asObj() }?.firstOrNull { rule ->
        rule.str("pattern")?.let { FileSystems.getDefault().getPathMatcher("glob:$it").matches(Path.of(path)) } == true
    }

    /**
     * Makes [calls] one after another and gives, for each, the text of the client's result (or its error); a call
     * the settings do not approve runs only once the user has confirmed it.
     */
    fun run(calls: List<Call>, conversationId: String, turnId: String): List<String> = calls.mapIndexed { i, call ->
        try {
            val toolCallId = "call-" + callIds.incrementAndGet()
            val reason = confirmationReason(call)
            if (reason != null && !confirmed(call, conversationId, turnId, toolCallId, i + 1, reason)) return@mapIndexed "${call.name}: cancelled by the user"
            mcp?.takeIf { it.hasTool(call.name) }?.let { return@mapIndexed "${call.name}: " + it.callTool(call.name, call.input, conversationId, turnId) }
            val answer = invoke(call, conversationId, turnId, i + 1, toolCallId).get().asObj()
            val result = answer.obj("result")
            val text = result.arr("content")?.mapNotNull { it.asObj().str("value") }?.joinToString("\n") ?: ""
            val error = answer.obj("error").str("message")
            "${call.name}: ${result.str("status") ?: "error"}" + (if (text.isNotEmpty()) " - $text" else "") +
                (if (error != null && error != text) " ($error)" else "")
        } catch (e: Exception) {
            "${call.name}: error - ${(e.cause ?: e).message}"
        }
    }

    /**
     * The tool calls a prompt asks for in plain words, in the order it names them, e.g. "create file notes/a.txt
     * with content Hello", "edit file a.txt to Hi", "open file src/Main.kt", "show file notes.md with content # Notes",
     * "run `ls -la`" (add "in the background" to keep it running), "get the output of terminal ID" and "use the tool
     * `NAME`" (an MCP server's tool).
     * Relative paths are taken from [root]. A content runs to the end of the prompt.
     */
    fun callsFor(prompt: String, root: File?): List<Call> {
        fun path(p: String) = File(p.trim('`', '"', '\'')).let { if (it.isAbsolute || root == null) it else File(root, it.path) }.path
        fun text(t: String) = t.trim().let { fence.matchEntire(it)?.groupValues?.get(1) ?: it.trim('`', '"', '\'') }
        val found = ArrayList<Pair<Int, Call>>()
        create.findAll(prompt).forEach { m ->
            found.add(m.range.first to Call("create_file", obj("filePath" to path(m.groupValues[1]), "content" to text(m.groupValues[2]))))
        }
        edit.findAll(prompt).forEach { m ->
            val file = path(m.groupValues[1])
            found.add(m.range.first to Call("insert_edit_into_file", obj("filePath" to file, "code" to text(m.groupValues[2]), "explanation" to "Replace the content of $file")))
        }
        show.findAll(prompt).forEach { m ->
            found.add(m.range.first to Call("show_content", obj("name" to m.groupValues[1].trim('`', '"', '\''), "content" to text(m.groupValues[2]))))
        }
        open.findAll(prompt).forEach { m -> found.add(m.range.first to Call("open_file", obj("filePath" to path(m.groupValues[1])))) }
        run.findAll(prompt).forEach { m ->
            val command = m.groupValues[1]
            val background = m.groupValues[2].isNotEmpty()
            found.add(m.range.first to Call("run_in_terminal", obj("command" to command, "explanation" to "Runs $command", "isBackground" to background)))
        }
        output.findAll(prompt).forEach { m -> found.add(m.range.first to Call("get_terminal_output", obj("id" to m.groupValues[1]))) }
        mcpTool.findAll(prompt).forEach { m -> found.add(m.range.first to Call(m.groupValues[1], obj())) }
        val contents = (create.findAll(prompt) + edit.findAll(prompt) + show.findAll(prompt)).map { it.groups[2]!!.range }.toList()
        return found.filter { (at, _) -> contents.none { at in it } }.sortedBy { it.first }.map { it.second }
    }

    companion object {
        private const val FILE = """(?:a |the )?(?:new )?file (?:named |called )?(`[^`]+`|"[^"]+"|'[^']+'|\S+?)"""
        private val create = Regex("""(?is)\bcreate $FILE,? (?:with|containing)(?: the)?(?: content| text)?:?\s(.+)""")
        private val edit = Regex("""(?is)\b(?:edit|change|rewrite) $FILE,? (?:to|with)(?: the)?(?: content| text)?:?\s(.+)""")
        private val show = Regex("""(?is)\bshow $FILE,? (?:with|containing)(?: the)?(?: content| text)?:?\s(.+)""")
        private val open = Regex("""(?i)\bopen $FILE(?=[\s.,;!?]*(?:$|\s))""")
        private val run = Regex("""(?i)\brun (?:the )?(?:command )?`([^`]+)`( in the background)?""")
        private val mcpTool = Regex("""(?i)\b(?:use|call) the (?:MCP )?tool `([^`]+)`""")
        private val output = Regex("""(?i)\boutput of (?:the )?terminal (?:id )?`?([\w-]+)`?""")
        private val fence = Regex("""(?s)```[\w-]*\n(.*?)\n?```""")
    }
}
