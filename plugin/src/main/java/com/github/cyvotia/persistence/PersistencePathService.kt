/*
 * Stores, per project, a map from the project directory path to a persistence id in the workspace
 * file, and resolves a category-specific storage path from that id. persistencePath first gets the
 * id and then asks the plugin service for a path, using the lowercased product code and a
 * one-second limit. getPersistenceId returns a stored id when present. Otherwise it picks a new id
 * that differs from every stored one, records it and marks the state as changed so it gets saved.
 */
package com.github.cyvotia.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getId
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.intellij.util.io.Ksuid
import com.intellij.util.xmlb.annotations.XMap
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "CopilotPersistence", storages = [Storage("\$WORKSPACE_FILE\$")], reportStatistic = false)
class PersistencePathService(private val project: Project) :
    SimplePersistentStateComponent<PersistencePathService.State>(State()) {

    class State : BaseState() {
        @get:XMap
        val persistenceIdMap by map<String, String>()

        /**
         * This marks the state as modified, so the platform sees the in-place change to the map
         * and writes it out.
         */
        fun inc() {
            incrementModificationCount()
        }
    }

    suspend fun Project.persistencePath(category: String): Path? {
        val persistenceId = getPersistenceId() ?: return null
        val pluginService = getApplication().service<CopilotPluginService>()

        val code = ApplicationInfo.getInstance().build.productCode.lowercase()

        // A missing id and a plugin service that takes longer than one second both give null.
        return withTimeoutOrNull(1.toDuration(DurationUnit.SECONDS)) {
            pluginService.persistencePathOrNull(code, category, persistenceId)
        }
    }

    fun Project.getPersistenceId(): String? {
        val projectPath = getDir(project)?.path ?: return null
        // For example, the path "/work/app" is stored under the key "_/work/app".
        val key = "_$projectPath"

        // The first lookup takes no lock. The second lookup inside the lock keeps two threads from
        // assigning different ids to the same path.
        return state.persistenceIdMap[key] ?: synchronized(state) {
            state.persistenceIdMap[key] ?: run {
                val pid = getId(this) ?: name

                // Generate a fresh id while the candidate is already taken by another project path
                var candidate = pid
                val usedIds = state.persistenceIdMap.values.toHashSet()
                // If two projects at different paths both yield "app", the second one gets a
                // generated Ksuid, so ids stay unique across map entries.
                while (candidate in usedIds) {
                    candidate = Ksuid.generate()
                }

                state.persistenceIdMap[key] = candidate
                state.inc()
                candidate
            }
        }
    }
}
