/*
 * Keeps the MCP servers configuration in an mcp.json file under a per-user config directory,
 * creates that file from a commented template when it is missing, and turns its contents into
 * settings for the language-server agent. A read goes from the file through a lenient JSON parse
 * to the "servers" object. From there it scans for ${input:name} placeholders, schedules a
 * credential sync and builds a copy with the placeholders replaced by stored secrets. Placeholders
 * are keyed as serverName_inputName. The key list from the last read is persisted in the component
 * state, so the next read can detect changes. Saving reformats the JSON, refreshes the file in the
 * VFS and pushes new settings to the agent.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.MalformedJsonException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.regex.Pattern

@Service
@State(
    name = "McpConfigurationService",
    storages = [Storage("mcp-configuration.xml")]
)
class McpConfigurationService : PersistentStateComponent<McpConfigurationState> {
    companion object {
        fun getInstance(): McpConfigurationService =
            ApplicationManager.getApplication().getService(McpConfigurationService::class.java)
        /**
         * Matches ${input:NAME} and captures NAME, which is everything up to the first closing
         * brace; for "Bearer ${input:gh_token}", group 1 is gh_token.
         */
        val CREDENTIAL_PATTERN: Pattern = Pattern.compile("\\$\\{input:([^}]+)\\}")

        const val CONFIG_FILENAME = "mcp.json"
    }

    private val LOG = Logger.getInstance(McpConfigurationService::class.java)
    /**
     * loadState replaces this object wholesale, while the rest of the class mutates its
     * lastKnownTokens in place.
     */
    private var state = McpConfigurationState()

    // Lazy service lookup
    private val credentialService: McpCredentialService by lazy {
        ApplicationManager.getApplication().getService(McpCredentialService::class.java)
    }

    // Default MCP configuration template with example servers
    private val DEFAULT_CONFIG = """{
    "servers": {
        // add your MCP servers configuration here. 
        // support both local(stdio) and remote(SSE/Streamable HTTP) servers.
        // reference: https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains
        // example:
        // "my-mcp-server": {
        //     "type": "stdio",
        //     "command": "my-command",
        //     "args": [],
        //     "env": {
        //         "TOKEN": "my_token"
        //     }
        // },
        // "github": {
        //     "url": "https://api.githubcopilot.com/mcp/",
        //     "requestInit": {
        //         "headers": {
        //             "Authorization": "Bearer my_token"
        //         }
        //     }
        // }
    }
}"""

    // Reusable Gson instance
    private val gson: Gson by lazy { Gson() }
    /**
     * Pretty printing with HTML escaping turned off keeps characters such as <, > and & readable
     * in URLs and tokens when saveConfiguration rewrites the file.
     */
    private val prettyGson: Gson by lazy {
        GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
    }

    /**
     * Safely parse JSON content with lenient parsing to handle comments and malformed JSON.
     * Returns null if parsing fails instead of throwing exceptions.
     */
    private fun parseJsonSafely(content: String): JsonObject? {
        return try {
            // Support JSON with comments and lenient parsing for malformed JSON
            val jsonReader = JsonReader(StringReader(content))
            // Lenient mode accepts the // comments used in DEFAULT_CONFIG along with other relaxed
            // syntax; the comments do not survive into the resulting tree.
            jsonReader.isLenient = true
            gson.fromJson(jsonReader, JsonObject::class.java)
        } catch (e: JsonSyntaxException) {
            // Return null to indicate failure
            null
        } catch (e: MalformedJsonException) {
            // Return null to indicate failure
            null
        } catch (e: Exception) {
            // Cancellation has to propagate so the platform can abort the surrounding operation;
            // every other failure becomes null.
            if (e is ProcessCanceledException) {
                throw e 
            }
            null
        }
    }

    /**
     * Builds the agent's servers payload, which is only the "servers" object, serialized
     * compactly, with stored credentials substituted. A missing or unparsable file, or a missing
     * "servers" key, yields (false, "").
     */
    fun getMcpServersConfigurationFromFile(): McpServersConfiguration {
        return try {
            val servers = getServersFromConfigFile()
            if (servers != null) {
                // Extract special tokens and update credentials if needed
                val specialTokens = extractSpecialTokens(servers)
                // The credential sync is only scheduled here and runs later on the UI thread, so
                // the substitution below uses whatever the credential store holds at this moment.
                updateCredentialsIfNeeded(specialTokens)
                
                // Replace tokens with actual values from credential storage
                val resolvedServers = servers.deepCopy()
                replaceTokensInJsonObject(resolvedServers, specialTokens)
                val serversJson = resolvedServers.toString()
                
                McpServersConfiguration(true, serversJson)
            } else {
                LOG.warn("No 'servers' configuration found in mcp.json")
                McpServersConfiguration(false, "")
            }
        } catch (e: Exception) {
            LOG.error("Failed to parse mcp.json for MCP Configuration", e)
            McpServersConfiguration(false, "")
        }
    }

    /**
     * Gets the complete configuration content as JSON string
     */
    fun getConfigurationContent(): McpServersConfiguration {
        // Returns the file text unparsed, with comments included. Because getConfigFile creates a
        // missing file from the template, a first call yields the template text. Failures to
        // create or read the file are logged and yield (false, "").
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                return McpServersConfiguration(false, "")
            }

            val content = file.readText()
            McpServersConfiguration(true, content)
        } catch (e: Exception) {
            LOG.error("Failed to read mcp.json for MCP Configuration", e)
            McpServersConfiguration(false, "")
        }
    }

    /**
     * Saves the complete configuration content with automatic formatting
     */
    fun saveConfiguration(content: String) {
        try {
            val file = getConfigFile()
            // A successful parse is rewritten with prettyGson, which drops any comments. Content
            // that fails even lenient parsing is written unchanged, so the user's text is kept.
            val jsonObject = parseJsonSafely(content)
            
            if (jsonObject == null) {
                LOG.warn("Failed to parse JSON content for formatting, saving as-is")
                file.writeText(content)
            } else {
                val formattedJson = prettyGson.toJson(jsonObject)
                file.writeText(formattedJson)
                LOG.info("Saved MCP configuration to: ${file.absolutePath}")
            }
            
            // Only refresh this specific file, non-recursively
            VfsUtil.markDirtyAndRefresh(true, false, false, file)
            // Pushes fresh settings to the agent once the new file is on disk.
            notifyAgent()
        } catch (e: Exception) {
            LOG.error("Failed to save MCP configuration", e)
            // Every failure, including the IOException that getConfigFile may throw, is logged and
            // rethrown wrapped in a new IOException, so callers see a single exception type.
            throw IOException("Failed to save MCP configuration", e)
        }
    }

    /**
     * Gets or creates the configuration file with default template
     */
    fun getConfigFile(): File {
        // Creates the directory and the file on first use. If another process created the file in
        // the meantime, createNewFile does nothing, and the length check below then keeps that
        // content instead of overwriting it with the template.
        val configDir = getConfigPath()
        val file = File(configDir, CONFIG_FILENAME)

        if (!file.exists()) {
            try {
                // Ensure directory exists
                if (!configDir.exists()) {
                    val created = configDir.mkdirs()
                    // mkdirs also returns false when someone else created the directory
                    // concurrently, so only a directory that is still missing counts as an error.
                    if (!created && !configDir.exists()) {
                        val path = try {
                            configDir.canonicalPath
                        } catch (e: Exception) {
                            configDir.absolutePath
                        }
                        throw IOException("Failed to create config directory: $path (Check permissions and path validity)")
                    }
                }
                
                if (!configDir.canWrite()) {
                    throw IOException("Config directory is not writable: ${configDir.absolutePath}")
                }

                file.createNewFile()

                // Double check file existence after creation attempt
                if (!file.exists()) {
                    throw IOException("Failed to create config file: ${file.absolutePath}")
                }

                if (file.length() == 0L) {
                    file.writeText(DEFAULT_CONFIG)
                    LOG.info("Created MCP configuration file at: ${file.absolutePath}")
                } else {
                    LOG.info("Using existing MCP configuration file at: ${file.absolutePath}")
                }
            } catch (e: Exception) {
                LOG.error("Failed to create or initialize $CONFIG_FILENAME at ${file.absolutePath}", e)
                // The original message is carried into the wrapper; getServersFromConfigFile and
                // getConfigurationContent catch this and fall back to null or (false, "").
                throw IOException("Failed to create MCP configuration file: ${e.message}", e)
            }
        }

        return file
    }

    fun getConfigPath(): File {
        val xdgConfigHome = System.getenv("XDG_CONFIG_HOME")
        val userHome = System.getProperty("user.home")

        return when {
            xdgConfigHome != null && File(xdgConfigHome).isAbsolute -> {
                File(xdgConfigHome, "github-copilot")
            }
            SystemInfo.isWindows -> {
                // Prefer LOCALAPPDATA, then USERPROFILE, then user.home
                val localAppData = System.getenv("LOCALAPPDATA")
                if (localAppData != null) {
                    File(localAppData, "github-copilot/intellij")
                } else {
                    // With USERPROFILE unset, the same AppData/Local path is built under
                    // user.home.
                    val userProfile = System.getenv("USERPROFILE") ?: userHome
                    File(userProfile, "AppData/Local/github-copilot/intellij")
                }
            }
            else -> File(userHome, ".config/github-copilot/intellij")
        }
    }

    // State management methods
    override fun getState(): McpConfigurationState = state

    override fun loadState(state: McpConfigurationState) {
        this.state = state
    }

    /**
     * Seeds lastKnownTokens from the file only when no list was restored, so the first read after
     * startup compares against the file's own tokens. The read may create mcp.json from the
     * template as a side effect.
     */
    override fun initializeComponent() {
        // Initialize special tokens cache on startup
        if (state.lastKnownTokens.isEmpty()) {
            try {
                val specialTokens = getSpecialTokensSafely()
                state.lastKnownTokens = specialTokens
            } catch (e: Exception) {
                LOG.warn("Failed to initialize special tokens during component initialization", e)
                // Continue with empty tokens rather than failing completely
                state.lastKnownTokens = emptyList()
            }
        }
    }

    /**
     * Not persisted and false in every new instance, so the first updateCredentialsIfNeeded call
     * of a session schedules a sync even when the token list is unchanged.
     */
    private var credentialsChecked = false

    /**
     * Compares the current list with the cached one, then schedules
     * credentialService.updateCredentials on the UI thread with both lists. The cache is
     * overwritten right away, before the scheduled work runs, so a repeat call with the same list
     * schedules nothing. The lambda keeps the previousTokens it captured.
     */
    private fun updateCredentialsIfNeeded(currentTokens: List<String>) {
        try {
            val previousTokens = state.lastKnownTokens
            // The lists are compared in order, so reordering servers also counts as a change. The
            // first check of a run also looks for tokens whose values the password safe lacks.
            if (currentTokens != previousTokens || !credentialsChecked) {
                credentialsChecked = true
                // Use invokeLater to prevent blocking the calling thread
                ApplicationManager.getApplication().invokeLater {
                    try {
                        // The agent is notified only when updateCredentials reports a change.
                        if (credentialService.updateCredentials(currentTokens, previousTokens)) notifyAgent()
                        LOG.debug("Successfully updated credentials for ${currentTokens.size} tokens")
                    } catch (e: Exception) {
                        LOG.warn("Failed to update credentials in background", e)
                    }
                }
                state.lastKnownTokens = currentTokens
            }
        } catch (e: Exception) {
            LOG.warn("Failed to schedule credential update", e)
            // Continue execution even if credential update fails
            state.lastKnownTokens = currentTokens
        }
    }

    /** Sends the settings with the saved servers (credentials filled in) to the agent. */
    private fun notifyAgent() {
        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(CopilotApplicationSettings.settings()))
    }

    // Credential management methods
    fun storeTokenCredential(tokenKey: String, value: String) {
        // Token keys take the serverName_inputName form built by extractSpecialTokens, for example
        // github_gh_token. These three methods pass straight through to McpCredentialService.
        credentialService.storeCredential(tokenKey, value)
    }

    fun getTokenCredential(tokenKey: String): String? {
        return credentialService.getCredential(tokenKey)
    }

    fun removeTokenCredential(tokenKey: String) {
        credentialService.removeCredential(tokenKey)
    }

    /**
     * Returns the top-level "servers" object, or null for a blank or unparsable file, a missing
     * key or any exception. If "servers" is not an object, getAsJsonObject throws a
     * ClassCastException, and the catch below turns that into null as well.
     */
    private fun getServersFromConfigFile(): JsonObject? {
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                return null
            }
            // Trimming makes a file that holds only whitespace count as empty.
            val content = file.readText().trim()
            if (content.isEmpty()) {
                LOG.warn("Empty config file: $CONFIG_FILENAME")
                return null
            }

            val json = parseJsonSafely(content)
            if (json == null) {
                LOG.warn("Failed to parse config file as JSON: $CONFIG_FILENAME")
                return null
            }

            val servers = json.getAsJsonObject("servers")
            if (servers == null) {
                LOG.info("No 'servers' section found in $CONFIG_FILENAME")
            }
            servers
        } catch (e: Exception) {
            LOG.error("Failed to read servers from $CONFIG_FILENAME", e)
            null
        }
    }

    /**
     * Safely extracts special tokens from mcp.json file without throwing exceptions.
     * Returns an empty list if any error occurs during extraction.
     */
    private fun getSpecialTokensSafely(): List<String> {
        // Gives the same result as getSpecialTokens but logs failures only as warnings;
        // initializeComponent uses it at startup.
        return try {
            val servers = getServersFromConfigFile()
            if (servers != null) {
                extractSpecialTokens(servers)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            LOG.warn("Failed to safely extract special tokens", e)
            emptyList()
        }
    }

    /**
     * Public variant: failures are logged at error level and give an empty list.
     */
    fun getSpecialTokens(): List<String> {
        try {
            val servers = getServersFromConfigFile()
            if (servers != null) {
                return extractSpecialTokens(servers)
            }
        } catch (e: Exception) {
            LOG.error("Failed to extract special tokens from mcp.json", e)
        }

        return emptyList()
    }

    /**
     * Replaces all ${input:xxx} tokens in the JSON object tree with actual values from credential storage.
     */
    private fun replaceTokensInJsonObject(jsonObject: JsonObject, specialTokens: List<String>): JsonObject {
        // Each top-level entry is one server, and its name becomes the prefix of the token keys
        // looked up in its subtree. Entries that are not objects are left as they are.
        for ((serverName, serverConfig) in jsonObject.entrySet()) {
            if (serverConfig.isJsonObject) {
                val configObj = serverConfig.asJsonObject
                replaceTokensInJsonElement(configObj, serverName, specialTokens)
            }
        }
        return jsonObject
    }

    private fun replaceTokensInJsonElement(
        element: JsonElement,
        serverName: String,
        specialTokens: List<String>
    ) {
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            val keysToUpdate = mutableListOf<String>()
            val newValues = mutableMapOf<String, String>()

            for ((key, value) in obj.entrySet()) {
                if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                    val stringValue = value.asString
                    val matcher = CREDENTIAL_PATTERN.matcher(stringValue)
                    var replacedValue = stringValue

                    // Matching runs on the original string while replacements go into
                    // replacedValue, so inserted credential text is never scanned for further
                    // placeholders. Example: for server github, the value "Bearer
                    // ${input:gh_token}" with stored secret abc becomes "Bearer abc".
                    while (matcher.find()) {
                        val matchedPattern = matcher.group(0)  // Full match: "${input:xxx}"
                        val inputName = matcher.group(1)        // Captured: "xxx"
                        val tokenKey = "${serverName}_$inputName"

                        // A placeholder stays in the text unchanged if its key is not in
                        // specialTokens or no credential is stored for it.
                        if (specialTokens.contains(tokenKey)) {
                            val credential = credentialService.getCredential(tokenKey)
                            if (credential != null) {
                                // Literal replacement, so characters like $ and \ in the credential are kept as-is
                                replacedValue = replacedValue.replace(matchedPattern, credential)
                                LOG.debug("Replaced \\\${input:$inputName} with credential for server $serverName")
                            } else {
                                LOG.warn("No credential found for token: $tokenKey")
                            }
                        }
                    }

                    if (replacedValue != stringValue) {
                        keysToUpdate.add(key)
                        newValues[key] = replacedValue
                    }
                } else {
                    // Objects and arrays are walked recursively; other values produce no change.
                    replaceTokensInJsonElement(value, serverName, specialTokens)
                }
            }

            // Apply the updates
            for (key in keysToUpdate) {
                // Updates are collected first and applied after the loop, so the object is not
                // modified while its entrySet is being iterated.
                obj.addProperty(key, newValues[key])
            }
        } else if (element.isJsonArray) {
            for (item in element.asJsonArray) {
                replaceTokensInJsonElement(item, serverName, specialTokens)
            }
        }
    }

    /**
     * Collects serverName_inputName keys in document order. distinct keeps the first occurrence,
     * so an unchanged file gives the same ordered list on every read, which matters because
     * updateCredentialsIfNeeded compares lists in order. Example: two headers under github that
     * both use ${input:gh_token} give [github_gh_token].
     */
    private fun extractSpecialTokens(servers: JsonObject): List<String> {
        val specialTokens = mutableListOf<String>()

        for ((serverName, serverConfig) in servers.entrySet()) {
            if (serverConfig.isJsonObject) {
                val configObj = serverConfig.asJsonObject
                extractTokensFromJsonElement(configObj, serverName, CREDENTIAL_PATTERN, specialTokens)
            }
        }

        return specialTokens.distinct()
    }

    /**
     * Visits every string in the subtree, both object values and array elements at any depth, and
     * adds one key per placeholder match; the caller removes duplicates.
     */
    private fun extractTokensFromJsonElement(
        element: JsonElement,
        serverName: String,
        pattern: Pattern,
        tokens: MutableList<String>
    ) {
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            for ((_, value) in obj.entrySet()) {
                extractTokensFromJsonElement(value, serverName, pattern, tokens)
            }
        } else if (element.isJsonArray) {
            for (item in element.asJsonArray) {
                extractTokensFromJsonElement(item, serverName, pattern, tokens)
            }
        } else if (element.isJsonPrimitive) {
            val primitive = element.asJsonPrimitive
            if (primitive.isString) {
                val value = primitive.asString
                val matcher = pattern.matcher(value)
                while (matcher.find()) {
                    val inputName = matcher.group(1)
                    val tokenKey = "${serverName}_$inputName"
                    tokens.add(tokenKey)
                }
            }
        }
    }
}
