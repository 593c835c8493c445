package com.github.cyvotia.mcp.registry.service

import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistry
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryArgument
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetAllowListCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetServerCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryListServersCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryPackage
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryRemote
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServersResponse
import com.github.cyvotia.mcp.agent.rpc.command.RegistryAccessType
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service
class McpRegistryService {

    /**
     * Volatile because the mode is written once during construction and then read by any thread
     * that calls getRegistryUrl.
     */
    @Volatile
    var storedRegistryAccessMode: RegistryAccessMode? = null
        private set

    data class RegistryAccessMode(
        val isRegistryOnly: Boolean,
        val enforcedRegistryUrl: String
    )

    init {
        /**
         * The constructor blocks on an RPC round trip to read the allowlist.
         * storedRegistryAccessMode is written only here, so the access mode is fixed for the life
         * of this service instance.
         */
        initializeAccessMode()
    }

    private fun getAgentService(): CopilotAgentProcessService {
        return ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
            ?: throw RuntimeException("Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: ${CopilotAgentProcessService::class.java.classLoader}")
    }

    /**
     * Get the current registry URL based on access mode and user settings.
     * If storedRegistryAccessMode is REGISTRY_ONLY, uses enforced URL.
     * Otherwise, falls back to user settings.
     */
    fun getRegistryUrl(): String {
        val userUrl = CopilotApplicationSettings.settings().mcpRegistryUrl.trim()
        // In registry-only mode the enforced URL wins and the user's setting is ignored, even when
        // the user has set one.
        return if (storedRegistryAccessMode?.isRegistryOnly == true) {
            storedRegistryAccessMode?.enforcedRegistryUrl ?: ""
        } else if (userUrl.isNotBlank()) {
            userUrl
        } else {
            // This throw reaches every caller, including addMetadata, so building an install
            // configuration also fails when no URL is configured.
            throw RuntimeException(
                "MCP Registry URL is not configured. " +
                        "Please configure the registry URL in Settings > Tools > GitHub Copilot > MCP " +
                        "to browse and install servers from the registry."
            )
        }
    }

    private fun initializeAccessMode() {
        // getRegistryAccessMode already catches its own failures. This second fallback keeps
        // construction from ever throwing, so any failure falls back to the user-settings mode.
        storedRegistryAccessMode = try {
            getRegistryAccessMode()
        } catch (ex: Exception) {
            RegistryAccessMode(isRegistryOnly = false, enforcedRegistryUrl = "")
        }
    }

    private fun getRegistryAccessMode(): RegistryAccessMode {
        return try {
            val allowlist = fetchMcpAllowListFromRegistry()
            // Only the first allowlist entry is consulted. An empty list, which is what a disabled
            // flag produces, means non-enforced mode.
            val firstEntry = allowlist.firstOrNull()
            
            if (firstEntry?.registryAccess == RegistryAccessType.REGISTRY_ONLY) {
                // All trailing slashes are stripped before the suffix is appended, so "base//"
                // becomes "base/v0/servers".
                RegistryAccessMode(isRegistryOnly = true, enforcedRegistryUrl = firstEntry.url.trimEnd('/') + "/v0/servers")
            } else {
                RegistryAccessMode(isRegistryOnly = false, enforcedRegistryUrl = "")
            }
        } catch (ex: Exception) {
            RegistryAccessMode(isRegistryOnly = false, enforcedRegistryUrl = "")
        }
    }

    /**
     * Fetch MCP allowlist from registry via RPC.
     * Returns list of allowed registries.
     * Returns empty list if feature is disabled.
     */
    fun fetchMcpAllowListFromRegistry(): List<McpRegistry> {
        if (!FeatureFlagManager.isMcpRegistryAllowlistEnabled()) {
            return emptyList()
        }
        val allowlistCommand = McpRegistryGetAllowListCommand()
        val promise = getAgentService().executeCommand(allowlistCommand)
        // get() blocks the calling thread until the agent answers. A null result becomes an
        // exception rather than an empty list.
        val response = promise.get()
            ?: throw RuntimeException("Failed to get MCP registry allowlist from RPC")
        return response.mcpRegistries
    }

    /**
     * Fetch servers from registry directly via RPC command.
     * @param limit Maximum number of servers to return
     * @param cursor Pagination cursor
     * @return McpRegistryServersResponse Raw response from registry
     */
    private fun fetchMcpServersFromRegistry(limit: Int? = null, cursor: String? = null): McpRegistryServersResponse {
        val listCommand = McpRegistryListServersCommand(baseUrl = getRegistryUrl(), limit = limit, cursor = cursor)
        val promise = getAgentService().executeCommand(listCommand)
        val response = promise.get()
            ?: throw RuntimeException("Failed to get servers list from RPC")

        // Check if response contains servers field
        if (response.servers == null) {
            throw RuntimeException(
                "Invalid response from MCP registry.\n" +
                        "The registry URL '${getRegistryUrl()}' may be incorrect.\n" +
                        "Please verify the registry URL is pointing to a valid MCP registry URL like 'https://registry.modelcontextprotocol.io/v0/servers'.\n" +
                        "Click 'Settings' button above to configure MCP Registry URL"
            )
        }

        return response
    }

    /**
     * Fetch server detail from registry directly via RPC command.
     * @param serverId The server ID
     * @return McpRegistryServerDetail Server details from the registry
     */
    fun fetchServerDetailFromRegistry(serverId: String): McpRegistryServerDetail {
        val getCommand = McpRegistryGetServerCommand(id = serverId, baseUrl = getRegistryUrl())
        val promise = getAgentService().executeCommand(getCommand)
        return promise.get()
            ?: throw RuntimeException("Failed to get server detail for $serverId from RPC")
    }

    /**
     * Search for servers from the registry.
     *
     * When a query is given, fetches a single page of up to 100 servers and filters
     * it client-side by name and description.
     *
     * @param query Search query to filter servers
     * @param limit Maximum number of result (ignored when filtering by query)
     * @param cursor Starting cursor for pagination
     * @return McpRegistryServersResponse with filtered servers
     */
    fun searchMcpServersFromRegistry(query: String, limit: Int? = null, cursor: String? = null): McpRegistryServersResponse {
        // When filtering, fetch bulk. Otherwise use provided limit/cursor for pagination
        val response = fetchMcpServersFromRegistry(
            limit = if (query.isNotBlank()) 100 else limit,
            cursor = cursor
        )
        // A blank query returns the registry page unchanged, with the caller's limit and cursor
        // applied.
        if (query.isBlank()) {
            return response
        }
        val queryLower = query.lowercase()
        // The match is a case-insensitive substring match against one page of at most 100 servers,
        // so matches on later pages are not found.
        val filteredItems = response.servers.filter { item ->
            item.name.lowercase().contains(queryLower) ||
                    item.description.lowercase().contains(queryLower)
        }
        // The metadata comes from the unfiltered page, so its pagination cursor continues after
        // the 100 scanned items, not after the filtered ones.
        return McpRegistryServersResponse(servers = filteredItems, metadata = response.metadata)
    }

    /**
     * Get all installation configurations for a server.
     * The first available option is marked as default.
     * @param detail Server details retrieved from registry
     * @return List of installation options
     */
    fun getAllInstallationOptions(detail: McpRegistryServerDetail): List<InstallationOption> {
        val options = mutableListOf<InstallationOption>()

        // Add all remote options
        detail.remotes?.forEachIndexed { index, remote ->
            val config = createRemoteServerConfiguration(remote, detail)
            // Only the first remote is default. With 2 remotes and 1 package, only remote 0 gets
            // isDefault.
            options.add(
                InstallationOption(
                    id = "remote: ${remote.url}",
                    displayName = "Connect to remote server at ${remote.url}",
                    config = config,
                    isDefault = index == 0 && options.isEmpty()
                )
            )
        }

        // Add all package options
        detail.packages?.forEachIndexed { index, pkg ->
            val config = createPackageServerConfiguration(pkg, detail)
            // The first package is default only when no remotes were added before it.
            options.add(
                InstallationOption(
                    id = "${pkg.registryType}: ${pkg.identifier}",
                    displayName = "Install ${pkg.identifier} from ${pkg.registryType}",
                    config = config,
                    isDefault = index == 0 && options.isEmpty()
                )
            )
        }

        return options
    }

    /**
     * Check if a server has multiple installation options available.
     */
    fun hasMultipleInstallationOptions(detail: McpRegistryServerDetail): Boolean {
        // Null lists count as zero, so a single remote or a single package returns false.
        val remotesCount = detail.remotes?.size ?: 0
        val packagesCount = detail.packages?.size ?: 0
        return (remotesCount + packagesCount) > 1
    }

    /**
     * Create MCP server configuration with type discriminated unions.
     * Returns the default installation configuration.
     * @param detail Server details retrieved from registry
     * @return JsonObject with complete MCP server configuration
     */
    fun createServerConfiguration(detail: McpRegistryServerDetail): JsonObject {
        val options = getAllInstallationOptions(detail)
        // If there are no remotes and no packages, this throws instead of returning an empty
        // config.
        return (options.find { it.isDefault } ?: options.firstOrNull())?.config
            ?: throw RuntimeException("Cannot create server configuration for '${detail.name}' - no installation options available")
    }

    /**
     * Create MCP server configuration for remote servers.
     */
    private fun createRemoteServerConfiguration(
        remote: McpRegistryRemote,
        detail: McpRegistryServerDetail
    ): JsonObject {
        val serverConfig = JsonObject()
        serverConfig.addProperty("type", "http")
        serverConfig.addProperty("url", remote.url)

        // Add headers to requestInit if present
        remote.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
            val requestInit = JsonObject()
            val headersObject = JsonObject()
            // A header with a null value is still written, as an empty string, so the key stays
            // visible in the config.
            headers.forEach { header ->
                headersObject.addProperty(header.name, header.value ?: "")
            }
            requestInit.add("headers", headersObject)
            serverConfig.add("requestInit", requestInit)
        }

        addMetadata(serverConfig, detail)
        return serverConfig
    }

    /**
     * Create the MCP server configuration for package-based servers.
     */
    private fun createPackageServerConfiguration(
        pkg: McpRegistryPackage,
        detail: McpRegistryServerDetail
    ): JsonObject {
        val serverConfig = JsonObject()
        serverConfig.addProperty("type", "stdio")

        // Set command from runtime_hint or registry_type
        val command = pkg.runtimeHint ?: getCommandName(pkg.registryType)
        serverConfig.addProperty("command", command)

        // Add arguments
        val argsArray = JsonArray()
        // Runtime arguments replace the default arguments entirely. Package arguments below are
        // appended in both cases.
        if (!pkg.runtimeArguments.isNullOrEmpty()) {
            pkg.runtimeArguments.forEach { argument ->
                extractArgumentValues(argument).forEach { argsArray.add(it) }
            }
        } else {
            buildDefaultArguments(pkg).forEach { argsArray.add(it) }
        }

        // Add package_arguments
        if (!pkg.packageArguments.isNullOrEmpty()) {
            pkg.packageArguments.forEach { argument ->
                extractArgumentValues(argument).forEach { argsArray.add(it) }
            }
        }

        serverConfig.add("args", argsArray)

        // Add environment variables if present
        if (!pkg.environmentVariables.isNullOrEmpty()) {
            val envObject = JsonObject()
            pkg.environmentVariables.forEach { envVar ->
                // Always add env variables, even without values
                envObject.addProperty(envVar.name, envVar.value ?: "")
            }
            serverConfig.add("env", envObject)
        }

        addMetadata(serverConfig, detail)
        return serverConfig
    }

    /**
     * Add metadata to the server configuration for internal use only.
     */
    private fun addMetadata(serverConfig: JsonObject, detail: McpRegistryServerDetail) {
        val metadata = JsonObject()
        val registry = JsonObject()

        // Use the configured registry URL for tracking
        registry.addProperty("url", getRegistryUrl())

        // Add server ID from _meta if available
        getServerId(detail)?.let { serverId ->
            registry.addProperty("serverId", serverId)
        }

        metadata.add("registry", registry)
        // Stored under "x-metadata" next to the server fields, recording which registry URL and
        // server id produced this config.
        serverConfig.add("x-metadata", metadata)
    }

    /**
     * Extract values from an McpRegistryArgument for command building.
     * @param argument McpRegistryArgument to extract values from
     * @return List of value strings
     */
    private fun extractArgumentValues(argument: McpRegistryArgument): List<String> {
        // Argument types other than "positional" and "named" contribute nothing.
        return when (argument.type) {
            "positional" -> {
                // Positional arguments only use the value
                listOfNotNull(argument.value ?: argument.valueHint)
            }
            "named" -> {
                // Named arguments use both name and value
                // The val_name format (like "--version") becomes the command arguments
                buildList {
                    // A named argument without a name is dropped even if it has a value. A name
                    // without a value emits just the flag.
                    argument.name?.let { valName ->
                        add(valName)
                        argument.value?.let { value ->
                            add(value)
                        }
                    }
                }
            }
            else -> emptyList()
        }
    }

    // Private helper methods

    private fun getCommandName(registryType: String?): String {
        // An unrecognized registryType is used as the command itself. A null registryType yields
        // "unknown".
        return when (registryType) {
            "npm" -> "npx"
            "oci" -> "docker"
            "pypi" -> "uvx"
            "nuget" -> "dnx"
            else -> registryType ?: "unknown"
        }
    }

    private fun buildDefaultArguments(pkg: McpRegistryPackage): List<String> {
        val args = mutableListOf<String>()
        when (pkg.registryType) {
            "npm" -> {
                args.add("-y")  // Auto-approve npx prompts
                val packageSpec = if (pkg.version.isNotEmpty()) "${pkg.identifier}@${pkg.version}" else pkg.identifier
                args.add(packageSpec)
            }
            "oci" -> {
                args.add("run")
                args.add("-i")
                args.add("--rm")
                val imageSpec = if (pkg.version.isNotEmpty()) "${pkg.identifier}:${pkg.version}" else pkg.identifier
                args.add(imageSpec)
            }
            "pypi" -> {
                val packageSpec = if (pkg.version.isNotEmpty()) "${pkg.identifier}==${pkg.version}" else pkg.identifier
                args.add(packageSpec)
            }
            "nuget" -> {
                // For NuGet packages, use dnx for pre-built .NET packages.
                val packageSpec = if (pkg.version.isNotEmpty()) "${pkg.identifier}@${pkg.version}" else pkg.identifier
                args.add(packageSpec)
                args.add("--yes")
                // Add -- separator if we have package arguments to follow
                if (!pkg.packageArguments.isNullOrEmpty()) {
                    // The "--" is added only when package arguments will follow it in args.
                    args.add("--")
                }
            }
            else -> {
                val packageSpec = if (pkg.version.isNotEmpty()) "${pkg.identifier}@${pkg.version}" else pkg.identifier
                args.add(packageSpec)
            }
        }
        return args
    }

    companion object {
        fun getInstance(): McpRegistryService =
            ApplicationManager.getApplication().getService(McpRegistryService::class.java)

        fun getServerId(serverDetail: McpRegistryServerDetail): String? {
            // Returns null if meta or official is missing. The serverId key is then left out of
            // the metadata.
            return serverDetail.meta?.official?.id
        }
    }
}
