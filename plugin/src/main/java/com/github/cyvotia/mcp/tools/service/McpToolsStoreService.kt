/*
 * Keeps a list of MCP servers and their tools across IDE sessions as one JSON string that the
 * platform saves to McpToolsStoreService.xml. The component is its own state: getState returns
 * itself, and loadState copies the stored fields back in. getServers parses the string on every
 * call, and setServers replaces it whole.
 */
package com.github.cyvotia.mcp.tools.service

import com.github.cyvotia.mcp.McpServerWithTools
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "McpToolsStoreService", storages = [Storage("McpToolsStoreService.xml")])
@Service
class McpToolsStoreService : PersistentStateComponent<McpToolsStoreService> {
    /**
     * Raw JSON text. An empty string means no servers.
     */
    @JvmField
    var servers: String = ""

    companion object {
        val instance: McpToolsStoreService
            get() {
                val clazz = McpToolsStoreService::class.java
                return ApplicationManager.getApplication().getService(clazz)
                    ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
            }
    }

    override fun getState(): McpToolsStoreService {
        return this
    }

    override fun loadState(state: McpToolsStoreService) {
        // Copies the persisted servers string from the loaded instance into this one.
        XmlSerializerUtil.copyBean(state, this)
    }

    fun getServers(): List<McpServerWithTools> {
        if (this.servers.isEmpty()) return emptyList()
        val type = object : TypeToken<List<McpServerWithTools>>() {}.type
        // Malformed JSON yields an empty list. A stored "null" makes fromJson return null, so !!
        // throws, and that is caught the same way.
        return try {
            Gson().fromJson<List<McpServerWithTools>>(this.servers, type)!!
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun setServers(serversList: List<McpServerWithTools>) {
        // If serialization fails, the value becomes "", which getServers reads as an empty list.
        this.servers = try {
            Gson().toJson(serversList)
        } catch (e: Exception) {
            ""
        }
    }
}
