// Stand-in for the real agent: the methods it answers and the notifications it sends.
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Holds the agent's state (documents, workspace folders, editor info, settings, sign-in) and
 * registers every method it implements on [server]. See notes-helpers/agent-protocol.md.
 */
class Agent(private val server: Server, private val options: Options, private val log: (String) -> Unit) {
    val documents = Documents()
    val workspaceFolders = WorkspaceFolders()
    val tools = Tools(server) { settings }
    val auth = Auth(options.stateDir, options.user)
    val quota = Quota(options.stateDir.resolve("quota.json"), auth)
    val models = Models(auth, options.stateDir.resolve("model-policies.json"))
    val fileStatus = FileStatus(options.stateDir.resolve(FileStatus.RULES_FILE))
    private val preconditions = Preconditions(server, auth)
    val mcp = Mcp(server, log, options.user).also { tools.mcp = it }
    val codingAgent = CodingAgent(options.stateDir.resolve(CodingAgent.JOBS_FILE))
    private val configuration = EditorConfiguration()
    private val watchedFiles = WatchedFiles(server) { logMessage(LOG, it) }

    var clientInfo: JsonObject? = null
        private set
    var editorInfo: JsonObject? = null
        private set
    var editorConfiguration: JsonObject? = null
        private set
    var settings: JsonElement? = null
        private set

    @Volatile
    private var initialized = false

    @Volatile
    private var shutdownRequested = false

    /** Called when the client asks the program to exit, with the exit code. */
    var onExit: (Int) -> Unit = { code -> server.running = false; System.exit(code) }

    fun register() {
        server.gate = { method ->
            if (shutdownRequested && method != "shutdown") {
                throw RpcException(ErrorCodes.INVALID_REQUEST, "The agent is shutting down")
            }
            if (!initialized && method != "initialize") {
                throw RpcException(ErrorCodes.SERVER_NOT_INITIALIZED, "The agent is not initialized")
            }
        }
        server.afterRequest = { method, millis, error ->
            val outcome = if (error == null) "ok" else "error ${error.code}: ${error.message}"
            logMessage(LOG, "$method handled in $millis ms ($outcome)")
        }

        // lifecycle
        server.onRequest("initialize", ::initialize)
        server.onNotification("initialized") { afterInitialized() }
        server.onRequest("shutdown") { shutdownRequested = true; null }
        server.onNotification("exit") { onExit(if (shutdownRequested) 0 else 1) }
        // Cancellation is ignored in this stub: a request the client cancels still runs and
        // returns its normal result, whereas the LSP protocol lets a server stop such a request
        // early and answer it with a RequestCancelled error.
        server.onNotification("\$/cancelRequest") {}
        // The trace value the client sends is ignored here, so no $/logTrace notifications ever
        // follow; under LSP, a server that honours this notification sets its trace level from it
        // and reports through $/logTrace.
        server.onNotification("\$/setTrace") {}

        // editor and settings
        server.onRequest("setEditorInfo") { params ->
            val p = params.asObj()
            editorInfo = p.obj("editorInfo")
            editorConfiguration = p.obj("editorConfiguration")
            mcp.configure(editorConfiguration)
            logChangedSettings(editorConfiguration)
            "OK"
        }
        server.onNotification("workspace/didChangeConfiguration") { params -> settings = params.asObj()?.get("settings"); mcp.configure(settings.asObj()); logChangedSettings(settings) }

        // documents and workspace
        server.onNotification("textDocument/didOpen") { params -> params.asObj()?.let(documents::didOpen) }
        server.onNotification("textDocument/didChange") { params -> params.asObj()?.let(documents::didChange) }
        server.onNotification("textDocument/didClose") { params -> params.asObj()?.let(documents::didClose) }
        server.onNotification("textDocument/didFocus") { params -> params.asObj()?.let(documents::didFocus) }
        server.onNotification("textDocument/didSave") { params -> params.asObj()?.let(documents::didSave) }
        server.onNotification("workspace/didChangeWorkspaceFolders") { params ->
            val event = params.asObj().obj("event")
            event.arr("removed")?.forEach { f -> f.asObj()?.let(workspaceFolders::remove) }
            event.arr("added")?.forEach { f -> f.asObj()?.let(workspaceFolders::add) }
            event.arr("added")?.forEach { f -> f.asObj().str("uri")?.let(watchedFiles::watch) }
        }

        // status and sign-in
        server.onRequest("checkStatus") { auth.status() }
        server.onRequest("signInInitiate") { auth.initiate() }
        server.onRequest("signInConfirm") { params -> auth.confirm(params.asObj().str("userCode")).also { sendStatus(); notifySignedIn() } }
        server.onRequest("signInWithCodeFlow") { auth.signIn().also { sendStatus(); notifySignedIn() } }
        // errors the plugin reports (its error telemetry) are logged
        server.onRequest("telemetry/exception") { params ->
            val p = params.asObj()
            logMessage(LOG, "exception reported from ${p.str("origin")}: ${p.str("stacktrace")?.lineSequence()?.firstOrNull()} ${p.obj("properties") ?: ""}".trimEnd())
            "OK"
        }
        server.onRequest("signOut") { auth.signOut().also { sendStatus() } }

        // completions
        server.onRequest("textDocument/inlineCompletion", ::inlineCompletion)
        // what became of the suggestions: each item's uuid comes back in these reports, which are logged
        server.onNotification("textDocument/didShowCompletion") { params -> logMessage(INFO, "completion shown: ${uuidsOf(params.asObj().obj("item"))}") }
        server.onNotification("textDocument/didPartiallyAcceptCompletion") { params ->
            logMessage(INFO, "completion partially accepted: ${uuidsOf(params.asObj().obj("item"))} (${params.asObj().int("acceptedLength")} characters)")
        }
        server.onNotification("textDocument/didRejectCompletions") { params -> logMessage(INFO, "completions rejected: ${params.asObj().arr("uuids")?.map { it.asString }}") }
        server.onRequest("workspace/executeCommand") { params ->
            val p = params.asObj()
            when (val command = p.str("command")) {
                ACCEPT_COMPLETION -> logMessage(INFO, "completion accepted: ${p.arr("arguments")?.map { it.asString }}")
                ACCEPT_NEXT_EDIT -> logMessage(INFO, "next edit suggestion accepted: ${p.arr("arguments")?.map { it.asString }}")
                else -> throw RpcException(ErrorCodes.INVALID_PARAMS, "Unknown command $command")
            }
            null
        }

        // content exclusion
        fileStatus.register(server)

        // chat preconditions
        preconditions.register()

        Conversations(this, server, RemoteAgents(options.stateDir.resolve(RemoteAgents.FILE))).register()
        CodeReview(this, server).register()
        InlineEdits(this, server).register()
        EditsConversations(this, server).register()
        tools.register()
        AgentFiles(server).register()
        val fetch = Fetch(server).also { it.register() }
        McpRegistry(fetch).register(server)
        mcp.register()
        Git(this, server).register()
        FileSafety().register(server)
        models.register(server)
        Byok(options.stateDir.resolve("byok.json")).register(server)
        codingAgent.register(server)
        watchedFiles.register()
        quota.register(server)
        server.onRequest("copilot/diagnostics") { obj("report" to diagnostics()) }
        server.onRequest("copilot/listCertificates") { obj("certificates" to trustedCertificates()) }
        server.registerPersistence(options.stateDir)
    }

    private fun initialize(params: JsonElement?): Any {
        val p = params.asObj()
        clientInfo = p.obj("clientInfo")
        editorInfo = p.obj("initializationOptions").obj("editorInfo") ?: editorInfo
        p.arr("workspaceFolders")?.forEach { f -> f.asObj()?.let(workspaceFolders::add) }
        initialized = true
        return obj(
            "capabilities" to obj(
                "textDocumentSync" to obj("openClose" to true, "change" to 2, "save" to obj("includeText" to true)),
                "workspace" to obj("workspaceFolders" to obj("supported" to true, "changeNotifications" to true)),
                "inlineCompletionProvider" to obj(),
            ),
            "serverInfo" to obj("name" to SERVER_NAME, "version" to VERSION),
        )
    }

    private fun afterInitialized() {
        sendStatus()
        workspaceFolders.all().forEach { (uri, _) -> watchedFiles.watch(uri) }
        server.notify(
            "policy/didChange",
            obj(
                "mcp.contributionPoint.enabled" to true,
                "subagent.enabled" to true,
                "autoModel.enabled" to true,
                "customAgent.enabled" to true,
                "agentMode.autoApproval.enabled" to true,
            )
        )
        options.showMessageRequest?.let { text ->
            server.request(
                "window/showMessageRequest",
                obj("type" to WARNING, "message" to text, "actions" to listOf(obj("title" to "OK"), obj("title" to "Dismiss")))
            ).whenComplete { result, error ->
                val answer = when {
                    error != null -> "failed: ${error.message}"
                    result == null || result.isJsonNull -> "no action"
                    else -> "action '${result.asObj().str("title")}'"
                }
                logMessage(INFO, "showMessageRequest answered: $answer")
            }
        }
    }

    /** Sends didChangeStatus for the current sign-in state (and feature flags when signed in). */
    fun sendStatus(busy: Boolean = false) {
        if (auth.status().str("status") == "Ok") {
            server.notify("didChangeStatus", obj("kind" to "Normal", "message" to "", "busy" to busy))
            server.notify("featureFlagsNotification", obj("rt" to false, "sn" to false, "chat" to true, "ic" to true, "pc" to false, "byokEnabled" to true))
        } else {
            server.notify("didChangeStatus", obj("kind" to "NotAuthorized", "message" to if (auth.user == null) "You are not signed in." else "Your account is not authorized.", "busy" to busy))
        }
        preconditions.sendNotification()
    }

    private fun logChangedSettings(settings: JsonElement?) {
        configuration.update(settings).forEach { logMessage(LOG, "setting changed: $it") }
    }

    private fun requireSignedIn() {
        if (auth.user == null) throw RpcException(NOT_SIGNED_IN, "Not signed in")
    }

    private fun inlineCompletion(params: JsonElement?): Any {
        requireSignedIn()
        val p = params.asObj()
        val uri = p.obj("textDocument").requireStr("uri")
        // a file that content exclusion blocks gets no completions
        if (fileStatus.isBlocked(uri)) return obj("items" to emptyList<Any>())
        quota.countCompletion()
        val position = p.obj("position") ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing position")
        val document = documents.get(uri) ?: return obj("items" to emptyList<Any>())
        // A request made on another version of the document than the one held gets no suggestions.
        val version = p.obj("textDocument").int("version")
        if (version != null && version != document.version) {
            logMessage(WARNING, "completion for $uri version $version, but version ${document.version} is held")
            return obj("items" to emptyList<Any>())
        }
        val invoked = p.obj("context").int("triggerKind") == TRIGGER_INVOKED
        sendBusy(true)
        try {
            val suggestions = Completions.suggest(document, position.int("line") ?: 0, position.int("character") ?: 0, if (invoked) 3 else 1)
            return obj("items" to suggestions.map { s ->
                obj(
                    "insertText" to s.insertText,
                    "command" to obj("title" to "Accept suggestion", "command" to ACCEPT_COMPLETION, "arguments" to listOf(UUID.randomUUID().toString())),
                    "range" to obj(
                        "start" to obj("line" to s.line, "character" to 0),
                        "end" to obj("line" to s.line, "character" to s.cursorCharacter),
                    ),
                )
            })
        } finally {
            sendBusy(false)
        }
    }

    private fun uuidsOf(item: JsonObject?) = item.obj("command").arr("arguments")?.map { it.asString }

    private fun sendBusy(busy: Boolean) {
        server.notify("didChangeStatus", obj("kind" to "Normal", "message" to "", "busy" to busy))
    }

    /** The diagnostics report: this program's version, state folder, signed-in user, editor, workspace and settings. */
    private fun diagnostics(): String = buildString {
        appendLine("$SERVER_NAME $VERSION (Java ${System.getProperty("java.version")})")
        appendLine("State folder: ${options.stateDir}")
        appendLine("Signed in as: ${auth.user ?: "(not signed in)"}")
        appendLine("Editor: ${editorInfo.str("name")} ${editorInfo.str("version")}")
        appendLine("Workspace folders: ${workspaceFolders.all().joinToString { it.first }.ifEmpty { "(none)" }}")
        appendLine("Settings:")
        configuration.current().forEach { appendLine("  $it") }
    }

    /** The subjects of the CA certificates this program's JVM trusts. */
    private fun trustedCertificates(): List<String> {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
            .map { it.subjectX500Principal.name }
    }

    /** Tells the plugin that a user signed in, so that what was refused for sign-in may be asked again. */
    private fun notifySignedIn() {
        server.afterResponse { server.notify("agentAuthNotification", obj("user" to auth.user)) }
    }

    fun logMessage(type: Int, message: String) {
        server.notify("window/logMessage", obj("type" to type, "message" to message))
    }

    companion object {
        const val SERVER_NAME = "cyvotia-agent-stub"
        const val VERSION = "1.0.0"
        const val WARNING = 2
        const val INFO = 3
        const val LOG = 4
        const val TRIGGER_INVOKED = 1
        const val ACCEPT_COMPLETION = "github.copilot.didAcceptCompletionItem"
        const val ACCEPT_NEXT_EDIT = "github.copilot.didAcceptNextEditSuggestionItem"
        /** Error code for requests that need a signed-in user. */
        const val NOT_SIGNED_IN = 1000
    }
}
