/*
 * Keeps, per MCP server name, which models the server may use when it asks for sampling, across IDE
 * sessions, as one JSON string that the platform saves to McpSamplingConfigurationService.xml.
 */
package com.github.cyvotia.mcp.service

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "McpSamplingConfigurationService", storages = [Storage("McpSamplingConfigurationService.xml")])
@Service
class McpSamplingConfigurationService : PersistentStateComponent<McpSamplingConfigurationService> {
    /** The sampling settings of one server: the names of the models it may use. */
    data class SamplingConfig(val getDesiredModelNames: List<String> = emptyList())

    /**
     * Raw JSON text of the map from server name to its config. An empty string means none.
     */
    @JvmField
    var configs: String = ""

    override fun getState(): McpSamplingConfigurationService = this

    override fun loadState(state: McpSamplingConfigurationService) {
        XmlSerializerUtil.copyBean(state, this)
    }

    fun getSamplingConfig(serverName: String): SamplingConfig? = all()[serverName]

    fun setSamplingConfig(serverName: String, config: SamplingConfig) {
        configs = Gson().toJson(all() + (serverName to config))
    }

    private fun all(): Map<String, SamplingConfig> {
        if (configs.isEmpty()) return emptyMap()
        val type = object : TypeToken<Map<String, SamplingConfig>>() {}.type
        return try {
            Gson().fromJson<Map<String, SamplingConfig>>(configs, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): McpSamplingConfigurationService =
            ApplicationManager.getApplication().getService(McpSamplingConfigurationService::class.java)
    }
}
