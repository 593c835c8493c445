/*
 * Persists per-chat-mode tool enable/disable flags as one JSON string that the IntelliJ platform
 * saves to XML. Each accessor parses the whole string with Gson, reads or edits one mode's inner
 * map, and for edits writes the whole string back. The string is the only shared state. getState
 * and loadState hand it to and from the platform. An empty string means nothing is stored, and
 * parse failures are logged and treated as empty.
 */
package com.github.cyvotia.mcp.tools.service

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil
import java.lang.reflect.Type

/**
 * Application-level persistence service for MCP tool status.
 * Stores tool enable/disable status per chat mode in a map.
 */
@State(
    name = "McpToolStatusPersistenceService",
    storages = [Storage("McpToolStatusPersistenceService.xml")]
)
@Service(Service.Level.APP)
class McpToolStatusPersistenceService : PersistentStateComponent<McpToolStatusPersistenceService> {

    companion object {
        fun getInstance(): McpToolStatusPersistenceService =
            service<McpToolStatusPersistenceService>()
    }

    /**
     * Stores tool status per chat mode as a JSON string.
     * Format: {"chatModeId1": {"tool1": true, "tool2": false}, "chatModeId2": {...}}
     */
    @Suppress("VariableNaming", "Naming") // Public fields required by IntelliJ serialization
    @JvmField
    var toolStatusByMode: String = ""

    internal val log = GitHubLogger(McpToolStatusPersistenceService::class.java)

    override fun getState(): McpToolStatusPersistenceService = this

    override fun loadState(state: McpToolStatusPersistenceService) {
        // Copies the loaded bean's fields into this instance, so toolStatusByMode takes the
        // persisted JSON.
        XmlSerializerUtil.copyBean(state, this)
    }

    /**
     * Gets the tool status map for a specific chat mode.
     * Returns an empty map if no status has been persisted for this mode.
     */
    fun getToolStatusForMode(chatModeId: String): Map<String, Boolean> {
        // An empty string skips Gson entirely and means no mode has stored anything.
        if (toolStatusByMode.isEmpty()) {
            return emptyMap()
        }

        // The anonymous TypeToken subclass keeps the nested generic type that erasure would
        // otherwise lose, so Gson builds maps of Boolean.
        val type: Type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type

        return try {
            val allModes: Map<String, Map<String, Boolean>> = Gson().fromJson(toolStatusByMode, type)
            // An unknown mode yields an empty map. For example, with {"ask":{"t1":true}} stored,
            // asking for "agent" returns {}.
            allModes[chatModeId] ?: emptyMap()
        } catch (e: Exception) {
            log.warn("Failed to deserialize toolStatusByMode", e)
            emptyMap()
        }
    }

    /**
     * Sets the tool status map for a specific chat mode.
     * Replaces any existing status for this mode.
     */
    fun setToolStatusForMode(chatModeId: String, toolStatus: Map<String, Boolean>) {
        // The outer map is edited in place, so it is parsed as a mutable map before one entry is
        // replaced.
        val type: Type = object : TypeToken<MutableMap<String, Map<String, Boolean>>>() {}.type

        // Deserialize existing modes (or start with empty map)
        val allModes: MutableMap<String, Map<String, Boolean>> = try {
            if (toolStatusByMode.isEmpty()) {
                mutableMapOf()
            } else {
                Gson().fromJson(toolStatusByMode, type)
            }
        } catch (e: Exception) {
            // On a parse failure the old string is discarded, so the saved result holds only this
            // mode's entry.
            log.warn("Failed to deserialize existing toolStatusByMode, creating new map", e)
            mutableMapOf()
        }

        // Update for this mode
        allModes[chatModeId] = toolStatus

        // Serialize back to JSON
        toolStatusByMode = try {
            Gson().toJson(allModes)
        } catch (e: Exception) {
            log.error("Failed to serialize toolStatusByMode", e)
            // If serialization throws, the previous string is kept, so the stored state stays as
            // it was.
            toolStatusByMode
        }
    }

    /**
     * Clears the tool status for a specific chat mode.
     */
    fun clearToolStatusForMode(chatModeId: String) {
        val type: Type = object : TypeToken<MutableMap<String, Map<String, Boolean>>>() {}.type

        val allModes: MutableMap<String, Map<String, Boolean>> = try {
            if (toolStatusByMode.isEmpty()) {
                // Returning inside the try leaves an empty string untouched, with nothing to
                // remove.
                return
            }
            Gson().fromJson(toolStatusByMode, type)
        } catch (e: Exception) {
            log.warn("Failed to deserialize toolStatusByMode for clearing", e)
            // Unlike the setter, a parse failure here leaves the stored string unchanged.
            return
        }

        // Removing a mode that is absent changes nothing, but the map is still re-serialized.
        allModes.remove(chatModeId)

        // Serialize back to JSON
        toolStatusByMode = try {
            Gson().toJson(allModes)
        } catch (e: Exception) {
            log.error("Failed to serialize toolStatusByMode after clear", e)
            toolStatusByMode
        }
    }
}
