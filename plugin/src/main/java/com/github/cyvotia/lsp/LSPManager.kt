/*
 * Runs the agent setup as an application service. On creation it installs the document sync and
 * configures the current agent process, and each restart event from the message bus runs that
 * configuration again. Configuration registers notification listeners and JSON-RPC request
 * handlers on the process's configurer, then calls initialize. Only when initialize succeeds are
 * the open documents sent, the sign-in status refreshed, the client tools registered and the
 * startup extensions told of the handshake. Outgoing notifications go through notify, which does
 * nothing while the disabled system property is set, just as configuration does.
 */
package com.github.cyvotia.lsp

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.notification.ConversationPreconditionsNotificationListener
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolClient
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.chat.conversation.agent.tool.ToolRegistryImpl
import com.github.cyvotia.chat.conversation.agent.tool.ToolRegistryProvider
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcher
import com.github.cyvotia.chat.conversation.agent.workspace.lsp.LspWorkspaceFileWatcherRequestListener
import com.github.cyvotia.fetch.FetchCancelHandler
import com.github.cyvotia.fetch.FetchDisconnectAllHandler
import com.github.cyvotia.fetch.FetchRequestHandler
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageListener
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.CopilotAgentProcessStatusListener
import com.github.cyvotia.lang.agent.FeatureFlagsChangeNotificationListener
import com.github.cyvotia.lang.agent.LogMessageNotificationListener
import com.github.cyvotia.lang.agent.RestartableCopilotAgentProcessService
import com.github.cyvotia.lang.agent.ShowMessageRequestHandler
import com.github.cyvotia.lang.agent.StatusChangeNotificationListener
import com.github.cyvotia.lang.agent.lsp.TextDocumentSyncListener
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.github.cyvotia.lang.agent.rpc.jsonRpcRequestListener
import com.github.cyvotia.mcp.agent.listener.lsp.LspGetToolsNotificationListener
import com.github.cyvotia.mcp.agent.listener.lsp.LspRuntimeLogsNotificationListener
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.github.cyvotia.mcp.agent.lsp.LspOAuthRequestListener
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.google.gson.JsonObject
import com.github.cyvotia.startup.CopilotStartup
import com.github.cyvotia.startup.RunOnceCopilotStartup
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document

/**
 * Runs the plugin's side of the agent link: sets up each agent process (listeners, request
 * handlers, initialize), tells it the open workspace folders and documents, and passes the
 * plugin's notifications on. A restarted process is set up again in the same way.
 */
@Service(Service.Level.APP)
class LSPManager : Disposable {
    /**
     * Declared before the init block, so it already exists when init calls install and
     * configureAgent. documentVersion reads from this same instance.
     */
    private val documentSync = TextDocumentSyncListener(this)

    init {
        // The connection is tied to this service as its parent disposable, so the restart
        // subscription ends when the service is disposed.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(CopilotAgentProcessStatusListener.TOPIC, object : CopilotAgentProcessStatusListener {
                override fun onAgentProcessRestart() {
                    LOG.info("agent process restarted, setting it up again")
                    // Each restart runs the whole configuration, so the new process gets every
                    // listener, handler and initialize call again.
                    configureAgent()
                }
            })
        // Runs only once for the life of the service, before the first configuration; a restart
        // repeats configureAgent but not install.
        documentSync.install()
        configureAgent()
    }

    /**
     * Registers the plugin's listeners with the current agent process and starts its handshake;
     * the open projects go with initialize; once done, the agent gets the open documents and the sign-in check.
     */
    private fun configureAgent() {
        // With the disabled property set, nothing is registered and no handshake is started.
        if (isDisabled()) return
        // Only a restartable process service exposes a configurer. Any other implementation, or a
        // missing configurer, leaves the agent unconfigured and logs nothing.
        val service = CopilotAgentProcessService.getInstance() as? RestartableCopilotAgentProcessService ?: return
        val configurer = service.getConfigurer() ?: return
        // Every listener and request handler is added before initialize is called further down.
        configurer.withNotificationListener(StatusChangeNotificationListener())
        configurer.withNotificationListener(LogMessageNotificationListener())
        configurer.withNotificationListener(FeatureFlagsChangeNotificationListener())
        configurer.withNotificationListener(ConversationPreconditionsNotificationListener())
        configurer.withNotificationListener(LspGetToolsNotificationListener())
        configurer.withNotificationListener(LspRuntimeLogsNotificationListener())
        // Request handlers are keyed by the JSON-RPC method name that the agent sends.
        configurer.withRequestListener("window/showMessageRequest", ShowMessageRequestHandler())
        configurer.withRequestListener("copilot/fetch", FetchRequestHandler())
        configurer.withRequestListener("copilot/fetchCancel", FetchCancelHandler())
        configurer.withRequestListener("copilot/fetchDisconnectAll", FetchDisconnectAllHandler())
        configurer.withRequestListener("copilot/mcpOAuth", LspOAuthRequestListener())
        // Both suspending request handlers below run in this one plugin-wide scope.
        val scope = CopilotPluginService.getCoroutineScope()
        // The handler suspends until the elicitation gets an answer. Its JsonObject ("cancel",
        // "decline", or "accept" with content) becomes the response.
        configurer.withRequestListener("copilot/mcpElicitation", jsonRpcRequestListener<MCPElicitationRequest, JsonObject>(coroutineScope = scope) {
            ElicitationManager.getInstance().acquireElicitation(it)
        })
        // The coding agent's message about a turn handed to it: true once the session of that turn shows it.
        configurer.withRequestListener("copilot/codingAgentMessage", jsonRpcRequestListener<CodingAgentMessageRequest, Boolean>(coroutineScope = scope) { request ->
            val app = ApplicationManager.getApplication()
            // use closes the token when the block ends, even on an exception. The block's Boolean,
            // the result of the wait, becomes the response to the agent.
            app.service<AcknowledgeTokenProvider>().createToken().use { token ->
                app.messageBus.syncPublisher(CodingAgentMessageListener.TOPIC).onCodingAgentMessage(request, token)
                // syncPublisher has already delivered to every subscriber before this wait starts.
                // It waits with the same limit of 1000 that ElicitationManager uses.
                token.awaitAcknowledge(1000)
            }
        })
        // A new context listener is started on every configuration, each restart included.
        CopilotAgentConversationContextListener().start()
        // The watcher's list is passed as a bound function reference, so the listener reads the
        // current watched files each time it is asked.
        LspWorkspaceFileWatcherRequestListener.init(WorkspaceFileWatcher.init()::getWatchedFiles)
        // Only a successful initialize triggers the steps below. A failure is logged, and nothing
        // here retries it.
        configurer.initialize()
            .onSuccess {
                LOG.info("agent initialized: ${it.initializeResult()}")
                documentSync.openAll()
                GitHubService.getInstance().refreshStatus()
                registerClientTools()
                // A RunOnceCopilotStartup runs only on the first handshake that adds its class to
                // ranOnce; every other startup runs on every handshake. For example, after two
                // restarts a plain startup has run three times and a run-once startup once.
                CopilotStartup.EP_NAME.extensionList
                    .filter { it !is RunOnceCopilotStartup || ranOnce.add(it.javaClass) }
                    .forEach { it.afterLanguageServerHandshake() }
            }
            .onError { LOG.warn("agent initialization failed", it) }
    }

    /** Hands the agent the plugin's own tools and takes their calls; a restarted process gets them again. */
    private fun registerClientTools() {
        // The registry is null when the provider is not a ToolRegistryImpl.
        val registry = ToolRegistryProvider.getInstance() as? ToolRegistryImpl
        // When there is no usable or initialized registry, it is initialized instead and no tools
        // are registered in this call.
        if (registry == null || !registry.isInitialized()) return ToolRegistryProvider.initialize()
        // Tool calls from the agent are handed to the conversation tool service's listener.
        ConversationToolClient().registerToolInvocationListener { ConversationToolService.getToolListener().handleMessage(it) }
        // Each call registers the registry's full list again, so a restarted process gets the same
        // tools.
        ConversationToolService().registerTools(registry.registeredTools)
    }

    /** The version of [document] the agent last got from the document sync (opened first when it has not got it). */
    fun documentVersion(document: Document): Int = documentSync.version(document)

    /**
     * A notification is dropped without a trace while the disabled property is set. Otherwise it
     * goes to whatever process service is current, restartable or not.
     */
    fun notify(notification: JsonRpcNotification) {
        if (isDisabled()) return
        CopilotAgentProcessService.getInstance().executeNotification(notification)
    }

    /** Sends the changed settings (an EditorSettings) to the agent (workspace/didChangeConfiguration). */
    fun notifyConfigurationChanged(settings: Any) {
        notify(DidChangeConfiguration(settings))
    }

    /**
     * Nothing to release here; the bus connection is disposed along with this service.
     */
    override fun dispose() {
    }

    /**
     * The single field is serialized as the params object {"settings": ...}.
     */
    private class DidChangeConfiguration(@SerializedName("settings") val settings: Any) : JsonRpcNotification {
        override fun getCommandName(): String = "workspace/didChangeConfiguration"
    }

    companion object {
        /**
         * The set lives in the companion, so it outlasts agent restarts. Being concurrent, it can
         * be added to from any thread, and add returns true only once per class.
         */
        private val ranOnce: MutableSet<Class<*>> = java.util.concurrent.ConcurrentHashMap.newKeySet()
        private val LOG = Logger.getInstance(LSPManager::class.java)

        /** Set to true (system property) to keep the plugin from talking to the agent. */
        const val DISABLED_PROPERTY = "cyvotia.agent.disabled"

        @JvmStatic
        fun getInstance(): LSPManager = ApplicationManager.getApplication().getService(LSPManager::class.java)

        /**
         * Boolean.getBoolean is true only when the property equals "true", ignoring case. It is
         * read on each call, so setting it at runtime takes effect right away.
         */
        @JvmStatic
        fun isDisabled(): Boolean = java.lang.Boolean.getBoolean(DISABLED_PROPERTY)
    }
}
