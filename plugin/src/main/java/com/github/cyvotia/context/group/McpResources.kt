/*
 * Offers MCP server resources and resource templates as a searchable lookup group, and turns a
 * picked entry into a context item backed by an in-memory file. A search reads the current server
 * list from the tools service and keeps each resource or template whose name or description
 * contains the query. It drops entries whose derived file URI is already among the context item
 * URIs, then groups what is left by server name. A selection reads the resource through the agent
 * process on an IO coroutine, after expanding template variables through the caller's handler
 * where needed, then calls the callback or shows an error dialog on the EDT. The init block calls
 * the registered listener again each time the tool flow emits.
 */
package com.github.cyvotia.context.group

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.TemplateVariableDescriptor
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.mcp.McpResource
import com.github.cyvotia.mcp.McpResourceTemplate
import com.github.cyvotia.mcp.agent.rpc.command.McpReadResourceCommand
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.util.UriTemplateUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.testFramework.LightVirtualFile
import java.lang.ref.WeakReference
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.await

/**
 * MCP resources group - provides searchable MCP server resources, grouped by server.
 */
class McpResources(private val project: Project) : Group {

    override val id = "mcp-resources"
    override val icon: Icon = CopilotIcons.McpResource
    override val displayName = "MCP Resources"
    /**
     * Its mcpTools flow is both the data source for searches (through its current value) and the
     * trigger for change notifications in init.
     */
    private val mcpToolsService = MCPToolsService.getInstance()

    /**
     * Only one listener is held, and setting a new one replaces the old one; emissions that arrive
     * before one is set are ignored by the null-safe call.
     */
    private var dataChangeListener: (() -> Unit)? = null

    val supportsGroupedDisplay: Boolean = true

    init {
        // Notify the listener whenever the set of MCP servers/tools changes
        // The collector holds this group only weakly and stops once the group is no longer in use.
        val tools = mcpToolsService.mcpTools
        val groupRef = WeakReference(this)
        // The scope is not tied to the project, and the coroutine cancels itself only from inside
        // the collector, so it stops on the first emission after the group has been
        // garbage-collected.
        CoroutineScope(Dispatchers.Main).launch {
            tools.collectLatest {
                // The lambda captures only the weak reference, never this group, so the running
                // collector does not keep the group reachable.
                val group = groupRef.get() ?: return@collectLatest this@launch.cancel()
                group.dataChangeListener?.invoke()
            }
        }
    }

    /**
     * The listener runs on the Main dispatcher, once per flow emission.
     */
    fun setDataChangeListener(listener: () -> Unit) {
        dataChangeListener = listener
    }

    /**
     * Search MCP resources.
     * Returns all resources (flat structure), caller decides whether to use grouped display.
     */
    override suspend fun search(query: String): List<LookupItem> {
        // Return all items flattened from grouped results
        return searchGrouped(query).values.flatten()
    }

    /**
     * Search MCP resources with server-based grouping.
     * Returns server -> list of matching resources/templates.
     */
    suspend fun searchGrouped(query: String): Map<String, List<LookupItem>> = try {
        // Takes one snapshot of the flow's value, so a single search works on a fixed server list
        // even if the flow changes meanwhile.
        val servers = mcpToolsService.mcpTools.value
        if (servers.isEmpty()) {
            emptyMap()
        } else {
            // Fetched once per search; it is compared against the URI of a file named the same way
            // readResourceAndCreateItem names it, which hides resources that are already attached.
            val excludedUris = getExcludedUris()
            val serverGroups = mutableMapOf<String, MutableList<LookupItem>>()

            for (server in servers) {
                val serverItems = mutableListOf<LookupItem>()

                // Add direct resources
                server.resources?.forEach { resource ->
                    if (matchesQuery(resource.name, resource.description, query) &&
                        (excludedUris.isEmpty() || !excludedUris.contains(getResourceFileUri(resource.uri, resource.name)))
                    ) {
                        serverItems.add(createResourceLookupItem(server.name, resource))
                    }
                }

                // Add resource templates
                server.resourceTemplates?.forEach { template ->
                    if (matchesQuery(template.name, template.description, query) &&
                        (excludedUris.isEmpty() || !excludedUris.contains(getResourceFileUri(template.uriTemplate, template.name)))
                    ) {
                        serverItems.add(createTemplateLookupItem(server.name, template))
                    }
                }

                // Only add server group if it has items
                if (serverItems.isNotEmpty()) {
                    // Servers with the same name share a key, so a later server's items replace an
                    // earlier one's.
                    serverGroups[server.name] = serverItems
                }
            }

            // If no items match query, return empty map
            if (serverGroups.isEmpty() && servers.isNotEmpty()) {
                emptyMap()
            } else {
                serverGroups
            }
        }
    } catch (_: Exception) {
        // Any exception thrown while searching, including from the context service or URI
        // building, yields an empty result instead of propagating.
        emptyMap()
    }

    /**
     * A blank query, whether empty or whitespace, matches everything; otherwise the match is a
     * case-insensitive substring test, e.g. query "Read" matches name "readme.md" or description
     * "Reads config". A null description can only match through the name.
     */
    private fun matchesQuery(name: String, description: String?, query: String): Boolean {
        if (query.isBlank()) return true
        val lowerQuery = query.lowercase()
        return name.lowercase().contains(lowerQuery) ||
                (description?.lowercase()?.contains(lowerQuery) == true)
    }

    private fun createResourceLookupItem(serverName: String, resource: McpResource): LookupItem {
        // The id joins a kind prefix, the server name and the URI, so the same URI on two servers
        // gives distinct ids; the description falls back to the URI when the resource has none.
        return LookupItem(
            id = "resource:$serverName:${resource.uri}",
            label = resource.name,
            description = "$serverName - ${resource.description ?: resource.uri}",
            icon = AllIcons.FileTypes.Any_type,
            data = ResourceSelection(serverName, resource)
        )
    }

    private fun createTemplateLookupItem(serverName: String, template: McpResourceTemplate): LookupItem {
        return LookupItem(
            id = "template:$serverName:${template.uriTemplate}",
            label = template.name,
            description = "$serverName - ${template.description ?: template.uriTemplate}",
            icon = AllIcons.Actions.Edit,
            data = TemplateSelection(serverName, template)
        )
    }

    override fun handleSelection(
        item: LookupItem,
        callback: (ContextItem) -> Unit,
        templateVariableHandler: ((String, String, List<TemplateVariableDescriptor>, String, (Map<String, String>) -> Unit) -> Unit)?
    ) {
        when (val data = item.data) {
            is ResourceSelection -> {
                // Direct resource selection - handle asynchronously
                readResourceAndCreateItem(project, data.serverName, data.resource.uri, data.resource.name, callback)
            }
            is TemplateSelection -> {
                // Template selection - check for variables
                val templateInfo = UriTemplateUtils.parse(data.template.uriTemplate)

                // The variable dialog is used only when the template has variables and a handler
                // was passed; otherwise the raw template string, placeholders included, is sent as
                // the URI.
                if (templateInfo.variables.isNotEmpty() && templateVariableHandler != null) {
                    // Show template variable dialog
                    val descriptors = templateInfo.variables.map {
                        TemplateVariableDescriptor(it.name, it.required)
                    }

                    // Reading happens only if the handler invokes the trailing continuation with
                    // values; if it never does, the callback never fires.
                    templateVariableHandler(
                        data.template.name,
                        data.template.uriTemplate,
                        descriptors,
                        data.serverName
                    ) { values ->
                        // Expand template with provided values
                        val expandedUri = UriTemplateUtils.expand(
                            data.template.uriTemplate,
                            templateInfo,
                            values
                        )
                        // Read the resolved URI
                        readResourceAndCreateItem(project, data.serverName, expandedUri, data.template.name, callback)
                    }
                } else {
                    // No variables - read resource directly
                    readResourceAndCreateItem(project, data.serverName, data.template.uriTemplate, data.template.name, callback)
                }
            }
            else -> {
                // Unknown data type (no-op)
            }
        }
    }

    /**
     * Returns at once, without calling the callback or showing an error, when the project has no
     * plugin coroutine scope; otherwise all work runs on an IO coroutine.
     */
    private fun readResourceAndCreateItem(
        project: Project,
        serverName: String,
        uri: String,
        displayName: String,
        callback: (ContextItem) -> Unit
    ) {
        // Read resource asynchronously using CopilotAgentProcessService
        val coroutineScope = CopilotPluginService.getCoroutineScope(project) ?: return

        coroutineScope.launch(Dispatchers.IO) {
            try {
                val agentService = CopilotAgentProcessService.getInstance()
                val command = McpReadResourceCommand(serverName = serverName, uri = uri)
                // Suspends until the agent replies; a null result or null contents falls into the
                // "no content" error below.
                val result = agentService.executeCommand(command).await()

                // Extract content from result
                val firstContent = result?.contents?.firstOrNull()
                // Only the first content entry is used, and any further entries are ignored.
                if (firstContent == null || (firstContent.text == null && firstContent.blob == null)) {
                    throw Exception("Resource has no content: $uri")
                }

                // Handle content - can have either text or blob
                val content = when {
                    // Text wins when both text and blob are present.
                    firstContent.text != null -> firstContent.text ?: ""
                    firstContent.blob != null -> {
                        // Handle base64-encoded blob content
                        val blobData = firstContent.blob!!
                        // substringAfter returns the whole string when the "base64," marker is
                        // absent, so both plain Base64 and data-URI style values decode; the bytes
                        // are read as UTF-8, and invalid Base64 falls back to the raw blob text.
                        try {
                            // Strip a data-URI style "base64," prefix if present, otherwise use the whole string
                            val base64Data = blobData.substringAfter("base64,", blobData).trim()

                            // Decode from Base64
                            String(Base64.getDecoder().decode(base64Data), Charsets.UTF_8)
                        } catch (e: Exception) {
                            // Fallback: use as-is if decoding fails
                            blobData
                        }
                    }
                    else -> throw Exception("Unexpected content format")
                }

                // Create a virtual file from the resource content
                val fileName = extractResourceName(uri)

                val virtualFile = LightVirtualFile("$fileName ($displayName)", content).apply {
                    putUserData(McpResourceKeys.MCP_RESOURCE_SERVER_KEY, serverName)
                    putUserData(McpResourceKeys.MCP_RESOURCE_URI_KEY, uri)
                }

                val contextItem = ContextItem.resource(virtualFile, serverName, uri)

                // Return to EDT for UI manipulation
                withContext(Dispatchers.EDT) {
                    // The callback always runs on the EDT.
                    callback(contextItem)
                }
            } catch (e: CancellationException) {
                // Kotlin coroutine cancellation uses this same class on the JVM, so rethrowing
                // keeps a cancelled read from being shown as an error dialog.
                throw e // Re-throw to properly cancel the coroutine
            } catch (e: Exception) {
                // Handle errors - show error dialog
                withContext(Dispatchers.EDT) {
                    // The message includes e.message, e.g. "Resource has no content: <uri>" for an
                    // empty result.
                    Messages.showErrorDialog(
                        project,
                        "Failed to read MCP resource:\n\n${e.message}",
                        "MCP Resource Error"
                    )
                }
            }
        }
    }

    /**
     * Returns the context service's current URI set, so each resource check in search is a set
     * lookup.
     */
    override fun getExcludedUris(): Set<String> {
        val contextService = project.service<CopilotAgentInputContextService>()
        return contextService.contextItemUris.value
    }

    companion object {
        /**
         * Builds a throwaway empty LightVirtualFile only to learn the URI that VirtualFileUri
         * would give a file with the same name as the one created on selection.
         */
        private fun getResourceFileUri(resourceUri: String, displayName: String): String {
            val resourceName = extractResourceName(resourceUri)
            val fileName = "$resourceName ($displayName)"
            val file = LightVirtualFile(fileName, "")
            return VirtualFileUri.from(file).uri
        }

        /**
         * Extract a sensible resource name from the URI.
         */
        internal fun extractResourceName(uri: String): String {
            // Try the last path segment, then the part after the last colon
            val lastSegment = uri.substringAfterLast('/').substringAfterLast('\\')
            return lastSegment.ifEmpty {
                uri.substringAfterLast(':').ifEmpty { "resource" }
            }
        }
    }

    // Data classes for selection
    data class ResourceSelection(val serverName: String, val resource: McpResource)
    /**
     * Both selection classes travel in LookupItem.data and are told apart by type in
     * handleSelection.
     */
    data class TemplateSelection(val serverName: String, val template: McpResourceTemplate)
}
