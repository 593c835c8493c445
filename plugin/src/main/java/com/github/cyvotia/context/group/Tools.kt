package com.github.cyvotia.context.group

import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.TemplateVariableDescriptor
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import java.util.Locale
import java.lang.ref.WeakReference
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Group implementation for MCP (Model Context Protocol) tools and built-in tools.
 *
 * Collects tools from all connected MCP servers for searching and selection.
 */
class Tools(
    private val project: Project,
    private val allowDuplicates: Boolean = false
) : Group {

    override val id = "mcp-tools"
    override val displayName = "MCP Tools"
    override val icon: Icon = AllIcons.General.ExternalTools

    private val mcpToolsService = MCPToolsService.getInstance()
    private val log: Logger = GitHubLogger(Tools::class.java)
    private val conversationToolService = ConversationToolStoreService.getInstance()
    private val contextService = project.service<CopilotAgentInputContextService>()
    private var dataChangeListener: (() -> Unit)? = null

    init {
        // Notify listeners when MCP tools change; the collector holds this group only weakly and
        // stops at the first change after the group is gone.
        val toolsRef = WeakReference(this)
        val mcpTools = mcpToolsService.mcpTools
        CoroutineScope(Dispatchers.Main).launch {
            // The flow is collected on the main thread, so the listener runs there each time the
            // MCP tool list changes, if a listener is set.
            mcpTools.collectLatest {
                val tools = toolsRef.get() ?: return@collectLatest this@launch.cancel()
                tools.dataChangeListener?.invoke()
            }
        }
    }

    fun setDataChangeListener(listener: () -> Unit) {
        // A new listener replaces the previous one, and it is called at once on the caller's
        // thread.
        this.dataChangeListener = listener
        // Trigger initial refresh
        listener()
    }

    /**
     * Search for tools matching the query.
     * @return all matching LookupItems, built-in tools first, then each server's tools in server order.
     */
    override suspend fun search(query: String): List<LookupItem> {
        // Flattening keeps the map's insertion order, so built-in items come before server items.
        return searchGrouped(query).values.flatten()
    }

    /**
     * Search for tools matching the query, organized by server groups.
     * Any built-in tools will appear as a "Built-in" group at the front.
     * @return LinkedHashMap with server names as keys, each containing matching items
     */
    suspend fun searchGrouped(query: String): Map<String, List<LookupItem>> {
        val servers = mcpToolsService.mcpTools.value
        val builtInTools = conversationToolService.getBuiltInTools()
        // Returns early only when there are neither servers nor built-in tools; otherwise empty
        // groups are dropped below.
        if (servers.isEmpty() && builtInTools.isEmpty()) {
            log.debug("McpTools.searchGrouped query='$query' groups=0 tools=0 (no servers or built-in tools)")
            return emptyMap()
        }

        // A blank or whitespace-only query counts as no query, so every enabled tool that is not
        // already attached is listed.
        val normalizedQuery = query.trim()
        val hasQuery = normalizedQuery.isNotEmpty()
        val locale = Locale.getDefault()
        // The query and every field it is compared with are lowercased with the same default
        // locale, which makes the substring match case-insensitive.
        val lowerQuery = if (hasQuery) normalizedQuery.lowercase(locale) else ""

        // Get currently attached tool URIs to filter out already-added tools
        val excludedUris = getExcludedUris()

        // LinkedHashMap preserves insertion order (built-in first, then servers in order)
        val groups = linkedMapOf<String, List<LookupItem>>()

        // Build built-in tools group first
        val builtInItems = builtInTools
            .asSequence()
            .filter { tool ->
                try {
                    // A tool whose isEnabled throws is dropped on its own; the rest of the group
                    // is still built.
                    tool.isEnabled
                } catch (e: Exception) {
                    log.warn("Skipping built-in tool due to isEnabled() error: built-in/${tool.name} - ${e.message}")
                    false
                }
            }
            .mapNotNull { tool ->
                try {
                    // Built-in tools are matched on name and description only; the "built-in"
                    // label is never searched.
                    if (!matchesBuiltInQuery(hasQuery, lowerQuery, tool, locale)) return@mapNotNull null
                    val toolFileUri = getToolFileUri("built-in", tool.name)
                    if (excludedUris.contains(toolFileUri)) return@mapNotNull null
                    val label = tool.name
                    val description = formatDescription("built-in", tool.description ?: "")
                    LookupItem(
                        id = "tool:built-in:${tool.name}",
                        label = label,
                        description = description,
                        icon = AllIcons.General.ExternalTools,
                        data = McpToolSelection("built-in", tool.name, tool.description?.takeIf { it.isNotBlank() } ?: "")
                    )
                } catch (e: Exception) {
                    log.warn("Error constructing LookupItem for built-in tool ${tool.name}: ${e.message}")
                    null
                }
            }
            .sortedBy { it.label.lowercase(locale) }
            .toList()
        // Empty groups are left out, so a query that matches nothing returns an empty map rather
        // than groups with no items.
        if (builtInItems.isNotEmpty()) {
            groups["Built-in"] = builtInItems
        }

        // Then build server groups
        for (server in servers) {
            val serverNameLower = server.name.lowercase(locale)

            // Filter tools by query before grouping
            val items = server.tools.asSequence()
                .filter { tool ->
                    try {
                        tool.isEnabled
                    } catch (e: Exception) {
                        log.warn("Skipping tool due to isEnabled() error: ${server.name}/${tool.name} - ${e.message}")
                        false
                    }
                }
                .mapNotNull { tool ->
                    // Skip corrupted tools to protect control flow
                    try {
                        // A query that matches the server name keeps every enabled tool of that
                        // server, even when neither the tool name nor its description matches.
                        if (!matchesQuery(hasQuery, lowerQuery, serverNameLower, tool, locale)) return@mapNotNull null

                        // Check if this tool is already attached
                        val toolFileUri = getToolFileUri(server.name, tool.name)
                        if (excludedUris.contains(toolFileUri)) return@mapNotNull null

                        val label = tool.name
                        val description = formatDescription(server.name, tool.description)

                        LookupItem(
                            id = "tool:${server.name}:${tool.name}",
                            label = label,
                            description = description,
                            icon = AllIcons.General.ExternalTools,
                            data = McpToolSelection(server.name, tool.name, tool.description?.takeIf { it.isNotBlank() } ?: "")
                        )
                    } catch (e: Exception) {
                        // If anything throws for a specific corrupted tool, skip it and continue
                        log.warn("Error constructing LookupItem for tool ${server.name}/${tool.name}: ${e.message}")
                        null
                    }
                }
                .sortedBy { it.label.lowercase(locale) }
                .toList()

            if (items.isNotEmpty()) {
                // Groups are keyed by server name, so a later server with the same name replaces
                // the earlier items but keeps the first server's position in the map.
                groups[server.name] = items
            }
        }

        val totalItems = groups.values.sumOf { it.size }
        log.debug("McpTools.searchGrouped query='$normalizedQuery' groups=${groups.size} tools=$totalItems (servers=${servers.size} builtIn=${builtInTools.size})")
        return groups
    }

    private fun matchesBuiltInQuery(
        hasQuery: Boolean,
        lowerQuery: String,
        tool: LanguageModelTool,
        locale: Locale
    ): Boolean {
        if (!hasQuery) return true
        val toolNameLower = tool.name.lowercase(locale)
        if (toolNameLower.contains(lowerQuery)) return true
        val toolDescriptionLower = tool.description?.lowercase(locale)
        // A tool with a null description matches only by name.
        return toolDescriptionLower?.contains(lowerQuery) == true
    }

    private fun matchesQuery(
        hasQuery: Boolean,
        lowerQuery: String,
        serverNameLower: String,
        tool: McpTool,
        locale: Locale
    ): Boolean {
        if (!hasQuery) return true
        val toolNameLower = tool.name.lowercase(locale)
        if (toolNameLower.contains(lowerQuery)) return true
        val toolDescriptionLower = tool.description?.lowercase(locale)
        if (toolDescriptionLower?.contains(lowerQuery) == true) return true
        return serverNameLower.contains(lowerQuery)
    }

    private fun formatDescription(serverName: String, toolDescription: String?): String {
        // For example, ("fs", "Reads files") gives "fs - Reads files", and a null or blank
        // description gives just "fs".
        return if (toolDescription.isNullOrBlank()) {
            serverName
        } else {
            "$serverName - $toolDescription"
        }
    }

    /**
     * Handle tool selection - passes the selected tool as a context item to the callback.
     * A blank description is passed as null.
     */
    override fun handleSelection(
        item: LookupItem,
        callback: (ContextItem) -> Unit,
        templateVariableHandler: ((String, String, List<TemplateVariableDescriptor>, String, (Map<String, String>) -> Unit) -> Unit)?
    ) {
        val tool = item.data
        if (tool is McpToolSelection) {
            // Items whose data is not a McpToolSelection are ignored, and the callback is not
            // called.
            val contextItem = ContextItem.tool(
                serverName = tool.serverName,
                toolName = tool.toolName,
                toolDescription = tool.description.takeIf { it.isNotBlank() }
            )
            callback(contextItem)
        }
    }

    override fun getExcludedUris(): Set<String> {
        return if (allowDuplicates) {
            emptySet()
        } else {
            // Returns the current value of the attached-URI state, so callers get a snapshot
            // rather than a live view.
            contextService.contextItemUris.value
        }
    }

    data class McpToolSelection(
        val serverName: String,
        val toolName: String,
        val description: String
    )

    companion object {
        /**
         * Compute contextUri for a tool, based on a virtual file named "<serverName>_<toolName>.tool-type".
         */
        fun getToolFileUri(serverName: String, toolName: String): String {
            // The file name joins server and tool with an underscore, so ("fs", "read") becomes
            // "fs_read.tool-type"; attached tools are recognised by comparing this URI with the
            // attached context item URIs.
            val fileName = "${serverName}_${toolName}.tool-type"
            val virtualFile = LightVirtualFile(fileName, "")
            return VirtualFileUri.from(virtualFile).uri
        }
    }
}
