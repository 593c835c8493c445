/*
 * Persists the built-in language model tools as one Gson JSON string in an IntelliJ persistent
 * service. setBuiltInTools serializes into builtInTools, the platform saves and restores that
 * field through getState and loadState, and getBuiltInTools parses it back, returning an empty
 * list on any failure.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@Service
@State(name = "ConversationToolStoreService", storages = [Storage("ConversationToolStoreService.xml")])
class ConversationToolStoreService : PersistentStateComponent<ConversationToolStoreService> {
    internal val log = GitHubLogger(ConversationToolStoreService::class.java)

    /**
     * Public field so the XML serializer stores it; empty means nothing saved.
     */
    @JvmField
    var builtInTools: String = ""

    override fun getState(): ConversationToolStoreService {
        return this
    }

    /**
     * Copies loaded fields onto this live instance, so existing references see restored data.
     */
    override fun loadState(state: ConversationToolStoreService) {
        XmlSerializerUtil.copyBean(state, this)
    }

    fun getBuiltInTools(): List<LanguageModelTool> {
        if (builtInTools.isEmpty()) {
            return listOf()
        }

        // TypeToken keeps the generic element type so Gson builds LanguageModelTool objects.
        val type = object : TypeToken<List<LanguageModelTool>>() {}.type
        try {
            val gson = Gson()
            return gson.fromJson(builtInTools, type)
        } catch (e: Exception) {
            log.warn("Failed to deserialize builtInTools", e)
            return listOf()
        }
    }

    fun setBuiltInTools(toolsList: List<LanguageModelTool>) {
        // On failure the field is cleared, so later reads return an empty list.
        this.builtInTools = try {
            val gson = Gson()
            gson.toJson(toolsList)
        } catch (e: Exception) {
            log.error("Failed to serialize builtInTools", e)
            ""
        }
    }

    companion object {
        fun getInstance(): ConversationToolStoreService {
            return service<ConversationToolStoreService>()
        }
    }
}
