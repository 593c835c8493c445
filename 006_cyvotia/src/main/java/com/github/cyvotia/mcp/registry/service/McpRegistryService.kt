package com.github.cyvotia.mcp.registry.service

import com.github.cyvotia.featureflags.ManagedCopilotFeature
import com.github.cyvotia.featureflags.ManagedFeatureService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.executeCommandAsync
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistry
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryArgument
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetAllowListCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetServerCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryKeyValueInput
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Application-level service. The injected scope starts the access-mode fetch as soon as the
 * service is constructed.
 */
@Service(Service.Level.APP)
class McpRegistryService(private val serviceScope: CoroutineScope) {

  companion object {
    // Registry API version - this is a constant, not user-configurable
    private const val API_VERSION = "v0.1"
    private const val LATEST = "latest"

    fun getInstance(): McpRegistryService {
      return ApplicationManager.getApplication().getService(McpRegistryService::class.java)
    }

    /**
     * Gets the server name from the registry server detail.
     */
    fun getServerName(serverDetail: McpRegistryServerDetail): String = serverDetail.name
  }

  /**
   * enforcedRegistryUrl is only meaningful when isRegistryOnly is true. The non-enforced modes
   * built here carry an empty URL.
   */
  data class RegistryAccessMode(val isRegistryOnly: Boolean, val enforcedRegistryUrl: String)

  /**
   * Throws instead of returning null, so every registry call fails loudly if the agent service
   * cannot be resolved.
   */
  private fun getAgentService(): CopilotAgentProcessService =
    ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
      ?: throw RuntimeException("Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: ${CopilotAgentProcessService::class.java.classLoader}")

  /**
   * Gets the configured registry base URL from application settings.
   * If registry-only mode is enforced by the allowlist, uses the enforced URL instead.
   */
  fun getRegistryBaseUrl(): String {
    val settings = CopilotApplicationSettings.settings()
    /**
     * Trimming whitespace and trailing slashes keeps the joined URL to single slashes. For
     * example, " base/ " becomes "base", which gives "base/v0.1/servers".
     */
    val userUrl = settings.mcpRegistryUrl.trim().trimEnd('/')
    val accessMode = getStoredRegistryAccessMode()

    /**
     * The enforced URL replaces the user's setting only in registry-only mode. Otherwise a blank
     * user URL throws. A null mode after a timeout also falls back to the user URL.
     */
    return accessMode
      ?.takeIf { it.isRegistryOnly }
      ?.enforcedRegistryUrl
      ?: userUrl.ifBlank {
        throw RuntimeException(
          "MCP Registry URL is not configured. Please configure the registry URL in Settings > Tools > GitHub Copilot > MCP to browse and install servers from the registry."
        )
      }
  }

  /**
   * Gets the full registry API URL including version and endpoint.
   * Format: {baseUrl}/{version}/servers
   */
  fun getRegistryUrl(): String {
    val baseUrl = getRegistryBaseUrl()
    return "$baseUrl/$API_VERSION/servers"
  }

  // Deferred registry access mode - fetched asynchronously during service initialization
  @Volatile
  private var storedRegistryAccessMode: RegistryAccessMode? = null

  /**
   * Runs once per service instance. Any failure degrades to a mode that is not registry-only, so
   * the deferred always completes with a value.
   */
  internal val accessModeInitialized: Deferred<RegistryAccessMode> = serviceScope.async {
    val mode = try {
      getRegistryAccessMode()
    } catch (e: Exception) {
      RegistryAccessMode(false, "")
    }
    // Written to the volatile cache so later calls skip the blocking wait in
    // getStoredRegistryAccessMode.
    storedRegistryAccessMode = mode
    mode
  }

  /**
   * Gets the stored registry access mode from cache.
   * If not cached, waits briefly for the asynchronous initialization and returns its result, or `null` on timeout.
   */
  fun getStoredRegistryAccessMode(): RegistryAccessMode? {
    // Cache not populated yet - wait briefly for async init to complete
    return storedRegistryAccessMode ?: runBlocking {
      // Blocks the calling thread for at most 100 ms. On timeout it returns null and does not
      // cache anything, so the next call waits again.
      withTimeoutOrNull(100) { accessModeInitialized.await() }
    }
  }

  private suspend fun getRegistryAccessMode(): RegistryAccessMode = try {
    // Only the first allowlist entry decides the mode, and any later entries are ignored.
    fetchMcpAllowListFromRegistry()
      .firstOrNull()
      ?.takeIf { it.registryAccess == RegistryAccessType.REGISTRY_ONLY }
      ?.let { RegistryAccessMode(isRegistryOnly = true, enforcedRegistryUrl = it.url.trim().trimEnd('/')) }
      ?: RegistryAccessMode(isRegistryOnly = false, enforcedRegistryUrl = "")
  } catch (e: Exception) {
    RegistryAccessMode(isRegistryOnly = false, enforcedRegistryUrl = "")
  }


  /**
   * Fetches the MCP registry allowlist
   *
   * @return List of registry entries
   * @throws RuntimeException if the request fails
   */
  suspend fun fetchMcpAllowListFromRegistry(): List<McpRegistry> = withContext(Dispatchers.IO) {
    // When the managed feature is off, the empty list makes the access mode resolve to not
    // registry-only.
    if(!ManagedFeatureService.instance.isEnabled(ManagedCopilotFeature.MCP_REGISTRY)) {
      return@withContext emptyList()
    }

    val allowlistCommand = McpRegistryGetAllowListCommand()
    val response = getAgentService().executeCommandAsync(allowlistCommand)
      ?: throw RuntimeException("Failed to get MCP registry allowlist")

    response.mcpRegistries ?: throw RuntimeException("Failed to get MCP registry allowlist")
  }


  /**
   * Fetches the list of MCP servers from the registry using optional filters.
   *
   * @param limit Maximum number of results to return
   * @param cursor Pagination cursor
   * @param search Search query string
   * @param updatedSince Filter by update date
   * @param version Version filter (can be "latest")
   * @return The servers response from the registry
   * @throws RuntimeException if the registry URL is not configured or the request fails
   */
  private fun fetchMcpServersFromRegistry(
    limit: Int? = null,
    cursor: String? = null,
    search: String? = null,
    updatedSince: String? = null,
    version: String? = null
  ): McpRegistryServersResponse {
    val registryUrl = getRegistryUrl()

    val listCommand = McpRegistryListServersCommand(
      registryUrl = registryUrl,
      cursor = cursor,
      limit = limit,
      search = search,
      updatedSince = updatedSince,
      version = version
    )

    // Blocks the calling thread until the agent replies, unlike the suspending allowlist fetch.
    val response = getAgentService().executeCommand(listCommand).get()
      ?: throw RuntimeException("Failed to get servers list from RPC")

    // A missing servers list is reported as a likely wrong base URL rather than as a transport
    // failure.
    if (response.servers == null) {
      throw RuntimeException(
        """Invalid response from MCP registry.
          |The registry URL '${getRegistryBaseUrl()}' may be incorrect.
          |Please verify the URL is pointing to a valid MCP registry base URL like 'https://api.mcp.github.com'.
          |Click 'Settings' button above to configure MCP Registry Base URL""".trimMargin()
      )
    }

    return response
  }

  /**
   * Fetches the detailed information about a specific server.
   *
   * @param serverName Full server name (e.g., "github.com/example/filesystem")
   * @param version Version string (e.g., "1.0.0" or "latest")
   * @return Complete server details
   * @throws RuntimeException if the request fails
   */
  fun fetchServerDetailFromRegistry(serverName: String, version: String): McpRegistryServerDetail {
    val registryUrl = getRegistryUrl()
    val getCommand = McpRegistryGetServerCommand(registryUrl, serverName, version)
    val response = getAgentService().executeCommand(getCommand).get()
      ?: throw RuntimeException("Failed to get server detail for $serverName from RPC")
    return response.server
  }

  /**
   * Searches for MCP servers by keyword.
   * Convenience method that wraps fetchMcpServersFromRegistry with search parameter.
   *
   * @param query Search term
   * @param limit Maximum number of results
   * @param cursor Pagination cursor
   * @return Search results
   */
  fun searchMcpServersFromRegistry(
    query: String,
    limit: Int? = null,
    cursor: String? = null
  ): McpRegistryServersResponse = fetchMcpServersFromRegistry(limit = limit, cursor = cursor, search = query.takeIf { it.isNotBlank() }, version = LATEST)

  /**
   * Gets all available installation options for a server.
   * Returns a list of options that can be presented to the user for selection.
   *
   * @param detail The server detail from the registry
   * @return List of installation options
   */
  fun getAllInstallationOptions(detail: McpRegistryServerDetail): List<InstallationOption> {
    val options = mutableListOf<InstallationOption>()

    // Add remote options
    detail.remotes?.forEachIndexed { index, remote ->
      val config = createRemoteServerConfiguration(remote, detail)
      // Remotes are added first, so the first remote always becomes the default option.
      options.add(
        InstallationOption(
          id = "remote: ${remote.url}",
          description = "Connect to remote server at ${remote.url}",
          config = config,
          isDefault = index == 0 && options.isEmpty() // First option is default
        )
      )
    }

    // Add package options
    detail.packages?.forEachIndexed { index, pkg ->
      val config = createPackageServerConfiguration(pkg, detail)
      // A package is the default only when it is first and no remote was added before it.
      options.add(
        InstallationOption(
          id = "${pkg.registryType}: ${pkg.identifier}",
          description = "Install ${pkg.identifier} from ${pkg.registryType}",
          config = config,
          isDefault = index == 0 && options.isEmpty() // First option is default only if no remotes
        )
      )
    }

    return options
  }

  /**
   * Checks if a server has multiple installation options (remotes + packages > 1).
   *
   * @param detail The server detail from the registry
   * @return true if there are multiple options, false otherwise
   */
  fun hasMultipleInstallationOptions(detail: McpRegistryServerDetail): Boolean {
    val remotesCount = detail.remotes?.size ?: 0
    val packagesCount = detail.packages?.size ?: 0
    // A null remotes or packages list counts as zero. One remote plus one package returns true.
    return remotesCount + packagesCount > 1
  }

  /**
   * Creates a server configuration JSON object from the registry server detail.
   *
   * @param detail The server detail from the registry
   * @return JsonObject containing the server configuration
   */
  fun createServerConfiguration(detail: McpRegistryServerDetail): JsonObject {
    // Get the default (first) installation option
    val options = getAllInstallationOptions(detail)
    // Falls back to the first option if none is flagged. An empty list leaves this null, which
    // leads to the throw below.
    val defaultOption = options.firstOrNull { it.isDefault } ?: options.firstOrNull()

    return defaultOption?.config
      ?: throw RuntimeException("Cannot create server configuration for '${detail.name}' - no installation options available")
  }

  /**
   * Creates a server configuration for a remote server.
   */
  private fun createRemoteServerConfiguration(
    remote: McpRegistryRemote,
    detail: McpRegistryServerDetail
  ): JsonObject {
    val serverConfig = JsonObject()
    serverConfig.addProperty("type", "http")
    serverConfig.addProperty("url", remote.url)

    // Add headers if present
    remote.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
      val requestInit = JsonObject()
      val headersObject = JsonObject()
      // A null header value is written as an empty string. With Gson, a repeated header name
      // replaces the earlier entry, so the last one wins.
      headers.forEach { header -> headersObject.addProperty(header.name, header.value.orEmpty()) }
      requestInit.add("headers", headersObject)
      serverConfig.add("requestInit", requestInit)
    }

    addMetadata(serverConfig, detail)
    return serverConfig
  }

  /**
   * Creates a server configuration for a package-based server.
   */
  private fun createPackageServerConfiguration(
    pkg: McpRegistryPackage,
    detail: McpRegistryServerDetail
  ): JsonObject {
    val serverConfig = JsonObject()
    serverConfig.addProperty("type", "stdio")

    // Determine command and args based on registryType
    val command = pkg.runtimeHint ?: getCommandName(pkg.registryType)
    serverConfig.addProperty("command", command)

    val argsArray = JsonArray()
    // Add runtime arguments, or default arguments when none are provided
    pkg.runtimeArguments?.takeIf(List<McpRegistryArgument?>::isNotEmpty)?.forEach { arg ->
      extractArgumentValues(arg).forEach { argsArray.add(it) }
    } ?: buildDefaultArguments(pkg).forEach { argsArray.add(it) }

    // Add package arguments
    pkg.packageArguments?.takeIf(List<McpRegistryArgument?>::isNotEmpty)?.forEach { arg ->
      extractArgumentValues(arg).forEach { argsArray.add(it) }
    }
    serverConfig.add("args", argsArray)

    // Add environment variables if present
    pkg.environmentVariables?.takeIf(List<McpRegistryKeyValueInput?>::isNotEmpty)?.let { envVars ->
      val envObject = JsonObject()
      // Null env values become empty strings. A duplicate name keeps the last value.
      envVars.forEach { envVar -> envObject.addProperty(envVar.name, envVar.value.orEmpty()) }
      serverConfig.add("env", envObject)
    }

    addMetadata(serverConfig, detail)
    return serverConfig
  }

  /**
   * Adds x-metadata section to server configuration.
   */
  private fun addMetadata(serverConfig: JsonObject, detail: McpRegistryServerDetail) {
    val metadata = JsonObject()
    val registry = JsonObject()
    val api = JsonObject()
    // Calls getRegistryBaseUrl again, so building a configuration can throw when no URL is
    // configured and may wait on the access mode.
    api.addProperty("baseUrl", getRegistryBaseUrl())
    api.addProperty("version", API_VERSION)
    registry.add("api", api)
    val mcpServer = JsonObject()
    mcpServer.addProperty("name", detail.name)
    mcpServer.addProperty("version", detail.version)
    registry.add("mcpServer", mcpServer)
    metadata.add("registry", registry)
    serverConfig.add("x-metadata", metadata)
  }

  /**
   * Gets the command name for a registry type.
   */
  private fun getCommandName(registryType: String?) = when (registryType) {
    "npm" -> "npx"
    "oci" -> "docker"
    "pypi" -> "uvx"
    "nuget" -> "dnx"
    else -> registryType ?: "unknown"
  }

  /**
   * Builds default arguments when runtime arguments are not provided.
   * This handles cases where the server.json doesn't provide explicit runtime arguments.
   */
  private fun buildDefaultArguments(pkg: McpRegistryPackage) = buildList {
    // A null or empty version always yields the bare identifier for every registry type.
    val version = pkg.version

    when (pkg.registryType) {
      "npm" -> {
        add("-y")
        val identifierName = if (version.isNullOrEmpty()) pkg.identifier else "${pkg.identifier}@$version"
        add(identifierName)
      }

      "pypi" -> {
        // pypi pins with "==", as in "pkg==1.2.0".
        val identifierName = if (version.isNullOrEmpty()) pkg.identifier else "${pkg.identifier}==$version"
        add(identifierName)
      }

      "nuget" -> {
        val identifierName = if (version.isNullOrEmpty()) pkg.identifier else "${pkg.identifier}@$version"
        add(identifierName)
        add("--yes") // Auto-confirm installation
        // Add separator before package arguments if there are any
        if (!pkg.packageArguments.isNullOrEmpty()) {
          // The separator is added only when package arguments follow, so those arguments end up
          // after "--".
          add("--")
        }
      }

      "oci" -> {
        add("run")
        add("-i")
        add("--rm")
        // oci pins with ":", giving "docker run -i --rm image:1.2.0" together with the docker
        // command.
        val identifierName = if (version.isNullOrEmpty()) pkg.identifier else "${pkg.identifier}:$version"
        add(identifierName)
      }

      else -> {
        // Default: just add the identifier
        val identifierName = if (version.isNullOrEmpty()) pkg.identifier else "${pkg.identifier}@$version"
        add(identifierName)
      }
    }
  }

  /**
   * Extracts argument values from McpRegistryArgument, handling both positional and named types.
   *
   * - For "named" type: add the name, followed by the value if present
   *   Example: {"type":"named","name":"--config","value":"production"} → ["--config", "production"]
   *
   * - For "positional" type: Add only the value (no flag name)
   *   Example: {"type":"positional","value":"mypackage@1.0.0"} → ["mypackage@1.0.0"]
   */
  private fun extractArgumentValues(arg: McpRegistryArgument): List<String> = when (arg.type) {
    "named" -> buildList {
      // Named arguments: output the name, then the value when one is given
      arg.name?.let { name ->
        add(name)
        // A named argument without a value produces just the flag. A named argument with a null
        // name produces nothing, even if it has a value.
        arg.value?.let { add(it) }
      }
    }

    "positional" -> {
      // Positional arguments: Add only the value (no flag name)
      val value = arg.value ?: arg.valueHint
      // A positional argument uses valueHint when value is null, and contributes nothing when both
      // are null. Unknown argument types are dropped.
      value?.let { listOf(it) } ?: emptyList()
    }

    else -> emptyList()
  }
}
