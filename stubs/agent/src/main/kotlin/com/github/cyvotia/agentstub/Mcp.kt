// Stand-in for the real agent: the MCP servers of the MCP configuration (stdio), their tools and logs.
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader
import java.io.Writer
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs each stdio server of the MCP configuration (the `github.copilot.mcp` setting: the `servers` object of
 * mcp.json as text), asks it for its tools, prompts and resources with the MCP protocol (newline-delimited
 * JSON-RPC: `initialize`, `tools/list`, `prompts/list`, `resources/list`, `resources/templates/list`; a prompt with
 * `prompts/get` and its arguments' completions with `completion/complete` for `mcp/getPrompt` and `mcp/completePrompt`) and reports
 * every server to the client with `copilot/mcpTools` whenever one changes. Each server's stderr goes to the client
 * as `copilot/mcpRuntimeLogs`. Answers `mcp/updateToolsStatus` (tools turned on/off, kept by server and tool name)
 * and `mcp/serverAction` (start, stop, restart; logout and clear_oauth forget a server's sign-in and stop it).
 * Servers with a `url` (remote) are reported with an error: this agent runs local servers only. A server whose
 * configuration declares an OAuth sign-in (`oauth`) starts only once the client allows it (`copilot/mcpOAuth`), and is
 * then reported with its `authInfo` (the local user's account; dynamic unless the `oauth` names a `clientId`). A
 * turned-on tool that an agent-mode turn names is called with `tools/call`;
 * a server's `elicitation/create` during that call is put to the client with `copilot/mcpElicitation` (the turn's
 * `conversationId` and `turnId`, `mcpServer`, `message`, `requestedSchema`), whose answer goes back to the server.
 */
class Mcp(private val server: Server, private val log: (String) -> Unit, private val user: String) {
    private val clients = LinkedHashMap<String, Client>()
    private val disabledTools = ConcurrentHashMap.newKeySet<String>()
    private val signedIn = ConcurrentHashMap.newKeySet<String>()
    private var configuration: String? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { synchronized(this) { clients.values.forEach { it.stop() } } })
    }

    fun register() {
        server.onRequest("mcp/updateToolsStatus") { params ->
            params.asObj().arr("servers")?.forEach { s ->
                val name = s.asObj().str("name") ?: return@forEach
                s.asObj().arr("tools")?.forEach { t ->
                    val tool = t.asObj().str("name") ?: return@forEach
                    if (t.asObj().str("status") == "disabled") disabledTools.add(key(name, tool)) else disabledTools.remove(key(name, tool))
                }
            }
            server.afterResponse { sendTools() }
            serversJson()
        }
        server.onRequest("mcp/serverAction") { params ->
            val p = params.asObj()
            val name = p.requireStr("serverName")
            val client = synchronized(this) { clients[name] } ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP server '$name'")
            when (val action = p.requireStr("action")) {
                "start" -> client.start()
                "stop" -> client.stop()
                "restart" -> { client.stop(); client.start() }
                "logout", "clear_oauth" -> { signedIn.remove(name); client.stop(); runtimeLog(name, "info", if (action == "logout") "Signed out" else "OAuth registration cleared") }
                else -> throw RpcException(ErrorCodes.INVALID_PARAMS, "MCP server '$name' has no action '$action'")
            }
            server.afterResponse { sendTools() }
            obj("success" to true)
        }
        server.onRequest("mcp/getPrompt") { params ->
            val p = params.asObj()
            val client = client(p.requireStr("serverName"))
            CompletableFuture.supplyAsync { client.prompt(p.requireStr("promptName"), p.obj("arguments") ?: obj()).asObj().arr("messages") ?: arr(emptyList<Any>()) }
        }
        server.onRequest("mcp/completePrompt") { params ->
            val p = params.asObj()
            val client = client(p.requireStr("serverName"))
            CompletableFuture.supplyAsync {
                client.complete(p.requireStr("promptName"), p.requireStr("argumentName"), p.str("currentValue") ?: "", p.obj("resolvedArguments") ?: obj())
                    .asObj().obj("completion").arr("values") ?: arr(emptyList<Any>())
            }
        }
        server.onRequest("mcp/readResource") { params ->
            val p = params.asObj()
            val name = p.requireStr("serverName")
            val uri = p.requireStr("uri")
            val client = synchronized(this) { clients[name] } ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP server '$name'")
            CompletableFuture.supplyAsync { client.readResource(uri) }
        }
    }

    /** Takes the settings object the client sent (editor configuration or changed settings). */
    fun configure(settings: JsonObject?) {
        val text = settings.obj("github").obj("copilot").str("mcp") ?: return
        synchronized(this) {
            if (text == configuration) return
            configuration = text
            clients.values.forEach { it.stop() }
            clients.clear()
            parse(text).forEach { (name, config) -> clients[name] = Client(name, config) }
            clients.values.forEach { it.start() }
        }
        sendTools()
    }

    private fun parse(text: String): Map<String, JsonObject> {
        if (text.isBlank()) return emptyMap()
        val reader = JsonReader(StringReader(text)).apply { isLenient = true }
        val servers = JsonParser.parseReader(reader).asObj() ?: return emptyMap()
        return servers.entrySet().mapNotNull { (name, config) -> config.asObj()?.let { name to it } }.toMap()
    }

    private fun key(server: String, tool: String) = "$server\u0000$tool"

    private fun client(name: String) = synchronized(this) { clients[name] } ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No MCP server '$name'")

    /** Whether a running server offers the turned-on tool [tool]. */
    fun hasTool(tool: String) = serverOf(tool) != null

    /** Calls [tool] on its server (`tools/call`) for the turn [turnId] and gives the text of its result. */
    fun callTool(tool: String, input: JsonObject, conversationId: String, turnId: String): String {
        val result = (serverOf(tool) ?: return "error - no MCP server has the tool").call(tool, input, conversationId, turnId).asObj()
        val text = result.arr("content")?.mapNotNull { it.asObj().str("text") }?.joinToString("\n") ?: ""
        return (if (result.bool("isError") == true) "error - " else "success - ") + text
    }

    private fun serverOf(tool: String) = synchronized(this) { clients.values.toList() }
        .firstOrNull { it.status == "running" && it.hasTool(tool) && !disabledTools.contains(key(it.name, tool)) }

    /** The prompts of the running servers as slash-command templates `mcp.SERVER.PROMPT` (`conversation/templates`). */
    fun promptTemplates(): List<JsonObject> = synchronized(this) { clients.values.toList() }.flatMap { it.promptTemplates() }

    private fun serversJson() = arr(synchronized(this) { clients.values.toList() }.map { it.toJson() })

    private fun sendTools() {
        server.notify("copilot/mcpTools", obj("servers" to serversJson()))
    }

    private fun runtimeLog(serverName: String, level: String, message: String) {
        server.notify("copilot/mcpRuntimeLogs", obj("server" to serverName, "level" to level, "message" to message, "time" to Instant.now().toString()))
    }

    /** One configured server: its process, the MCP session with it and what it offers. */
    private inner class Client(val name: String, private val config: JsonObject) {
        @Volatile var status = "stopped"
        @Volatile var error: String? = null
        @Volatile private var tools: List<JsonObject> = emptyList()
        @Volatile private var prompts: List<JsonObject>? = null
        @Volatile private var resources: List<JsonObject>? = null
        @Volatile private var templates: List<JsonObject>? = null
        @Volatile private var process: Process? = null
        private var input: Writer? = null
        private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonElement?>>()
        private val ids = AtomicInteger(1)
        /** The conversation and turn whose tool call the server is running. */
        @Volatile private var caller: Pair<String, String>? = null
        /** The server's forms put to the user and not yet answered, and whether one was answered since the last timeout. */
        private val asking = AtomicInteger()
        private val answered = AtomicBoolean()

        fun toJson() = obj(
            "name" to name,
            "status" to status,
            "error" to error,
            "tools" to tools.map { t ->
                val tool = t.str("name") ?: ""
                obj("name" to tool, "description" to (t.str("description") ?: ""), "enabled" to !disabledTools.contains(key(name, tool)))
            },
            "prompts" to prompts,
            "resources" to resources,
            "resourceTemplates" to templates,
            "authInfo" to config.obj("oauth")?.takeIf { name in signedIn }?.let { obj("accountName" to user, "isDynamic" to (it.str("clientId") == null)) },
        )

        fun start() {
            if (process != null) return
            val command = config.str("command")
            if (command == null) {
                status = "error"
                error = if (config.str("url") != null) "Remote MCP servers are not run by this agent" else "No command configured"
                return
            }
            status = "starting"
            error = null
            Thread({ run(command) }, "mcp-$name").apply { isDaemon = true }.start()
        }

        fun stop() {
            status = "stopped"
            val p = process ?: return
            process = null
            p.destroy()
            pending.values.forEach { it.completeExceptionally(IllegalStateException("stopped")) }
            pending.clear()
            tools = emptyList(); prompts = null; resources = null; templates = null
            runtimeLog(name, "info", "Server stopped")
        }

        private fun run(command: String) {
            try {
                if (!signInAllowed()) {
                    status = "error"
                    error = "The sign-in to ${config.obj("oauth").str("authLabel") ?: name} was not allowed"
                    runtimeLog(name, "error", error!!)
                    return sendTools()
                }
                val args = config.arr("args")?.map { it.asString } ?: emptyList()
                val builder = ProcessBuilder(listOf(command) + args)
                config.obj("env")?.entrySet()?.forEach { (k, v) -> builder.environment()[k] = v.asString }
                config.str("cwd")?.let { builder.directory(java.io.File(it)) }
                val p = builder.start()
                if (status == "stopped") { p.destroy(); return }
                process = p
                input = OutputStreamWriter(p.outputStream, Charsets.UTF_8)
                runtimeLog(name, "info", "Starting server: ${(listOf(command) + args).joinToString(" ")}")
                Thread({ p.errorStream.bufferedReader().forEachLine { runtimeLog(name, "info", it) } }, "mcp-$name-err").apply { isDaemon = true }.start()
                Thread({ read(p) }, "mcp-$name-out").apply { isDaemon = true }.start()
                val init = request("initialize", obj(
                    "protocolVersion" to "2025-06-18",
                    "capabilities" to obj("elicitation" to obj()),
                    "clientInfo" to obj("name" to Agent.SERVER_NAME, "version" to Agent.VERSION),
                )).asObj()
                send(obj("jsonrpc" to "2.0", "method" to "notifications/initialized"))
                val capabilities = init.obj("capabilities")
                tools = if (capabilities?.has("tools") != false) list("tools/list", "tools") else emptyList()
                if (capabilities?.has("prompts") == true) prompts = list("prompts/list", "prompts")
                if (capabilities?.has("resources") == true) {
                    resources = list("resources/list", "resources")
                    templates = list("resources/templates/list", "resourceTemplates")
                }
                status = "running"
                runtimeLog(name, "info", "Server running with ${tools.size} tools")
            } catch (e: Exception) {
                if (status == "stopped") return
                error = (e.cause ?: e).message ?: e.toString()
                status = "error"
                runtimeLog(name, "error", "Server failed: $error")
                process?.destroy()
                process = null
            }
            sendTools()
        }

        /**
         * For a server whose configuration declares an OAuth sign-in (`"oauth": {"authLabel": …}`): whether the user
         * allows it (`copilot/mcpOAuth`); an allowed sign-in is kept for this agent's run.
         */
        private fun signInAllowed(): Boolean {
            val oauth = config.obj("oauth") ?: return true
            if (name in signedIn) return true
            val answer = server.request("copilot/mcpOAuth", obj("mcpServer" to name, "authLabel" to (oauth.str("authLabel") ?: name))).get()
            return (answer.asObj()?.bool("confirm") == true).also { if (it) signedIn.add(name) }
        }

        fun promptTemplates(): List<JsonObject> = (prompts ?: emptyList()).map { prompt ->
            val id = prompt.str("name") ?: ""
            obj("id" to "mcp.$name.$id", "description" to (prompt.str("description") ?: id), "shortDescription" to id,
                "scopes" to listOf("chat-panel", "agent-panel", "edits-panel"), "arguments" to prompt.arr("arguments"), "source" to "mcpPrompt")
        }

        fun hasTool(tool: String) = tools.any { it.str("name") == tool }

        fun call(tool: String, input: JsonObject, conversationId: String, turnId: String): JsonElement? {
            caller = conversationId to turnId
            try {
                return request("tools/call", obj("name" to tool, "arguments" to input))
            } finally {
                caller = null
            }
        }

        /** The server's `prompts/get` result for [prompt] with [arguments] (its `messages`). */
        fun prompt(prompt: String, arguments: JsonObject): JsonElement? = request("prompts/get", obj("name" to prompt, "arguments" to arguments))

        /** The server's `completion/complete` result for one argument of [prompt]. */
        fun complete(prompt: String, argument: String, value: String, context: JsonObject): JsonElement? = request("completion/complete", obj(
            "ref" to obj("type" to "ref/prompt", "name" to prompt), "argument" to obj("name" to argument, "value" to value), "context" to obj("arguments" to context)))

        /** The server's `resources/read` result for [uri] (its `contents`). */
        fun readResource(uri: String): JsonElement? = request("resources/read", obj("uri" to uri))

        /** All items of a paged MCP list method. */
        private fun list(method: String, field: String): List<JsonObject> {
            val items = ArrayList<JsonObject>()
            var cursor: String? = null
            do {
                val result = request(method, if (cursor == null) obj() else obj("cursor" to cursor)).asObj()
                result.arr(field)?.mapNotNullTo(items) { it.asObj() }
                cursor = result.str("nextCursor")
            } while (cursor != null)
            return items
        }

        private fun request(method: String, params: JsonObject): JsonElement? {
            val id = ids.getAndIncrement()
            val future = CompletableFuture<JsonElement?>()
            pending[id] = future
            send(obj("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))
            // A request waiting on the user's answer to the server's form is not timed out; its time starts again after the answer.
            while (true) {
                try {
                    return future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    if (asking.get() == 0 && !answered.getAndSet(false)) throw e
                }
            }
        }

        @Synchronized
        private fun send(message: JsonObject) {
            val writer = input ?: throw IllegalStateException("server $name is not running")
            writer.write(gson.toJson(message) + "\n")
            writer.flush()
        }

        private fun read(p: Process) {
            BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8)).forEachLine { line ->
                val message = try { JsonParser.parseString(line).asObj() } catch (e: Exception) { null }
                if (message == null) {
                    runtimeLog(name, "warning", "Not a JSON-RPC message: $line")
                    return@forEachLine
                }
                val id = message.get("id")
                when {
                    message.has("method") && id != null -> answer(id, message.str("method"), message.obj("params"))
                    id != null && id.isJsonPrimitive -> {
                        val future = pending.remove(id.asInt) ?: return@forEachLine
                        val error = message.obj("error")
                        if (error != null) future.completeExceptionally(RpcException(error.int("code") ?: 0, error.str("message") ?: ""))
                        else future.complete(message.get("result"))
                    }
                }
            }
            if (process === p) {
                process = null
                error = "Server exited with code ${p.waitFor()}"
                status = "error"
                pending.values.forEach { it.completeExceptionally(IllegalStateException(error)) }
                runtimeLog(name, "error", error!!)
                sendTools()
            }
        }

        private fun answer(id: JsonElement, method: String?, params: JsonObject?) {
            val turn = caller
            if (method == "ping") send(obj("jsonrpc" to "2.0", "id" to id, "result" to obj()))
            else if (method == "elicitation/create" && turn != null) {
                asking.incrementAndGet()
                server.request("copilot/mcpElicitation", obj(
                    "conversationId" to turn.first, "turnId" to turn.second, "mcpServer" to name,
                    "message" to params.str("message"), "requestedSchema" to params.obj("requestedSchema"),
                )).whenComplete { result, _ ->
                    answered.set(true)
                    asking.decrementAndGet()
                    send(obj("jsonrpc" to "2.0", "id" to id, "result" to (result?.asObj() ?: obj("action" to "cancel"))))
                }
            } else send(obj("jsonrpc" to "2.0", "id" to id, "error" to obj("code" to ErrorCodes.METHOD_NOT_FOUND, "message" to "Unhandled method $method")))
        }
    }

    companion object {
        const val REQUEST_TIMEOUT_SECONDS = 30L
    }
}
