/*
 * Keeps one project's input history in the IDE cache file. The platform hands saved entries to
 * loadState and collects them through getState. The live InputHistory is built lazily from the
 * persisted entries and converted back on each save, and all three entry points synchronize on
 * this service.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.input.ContextItem
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.XCollection

@Service(Service.Level.PROJECT)
@State(name = "github-copilot-input-history", storages = [Storage(StoragePathMacros.CACHE_FILE)])
class SharedInputHistoryStorage(private val project: Project) : PersistentStateComponent<SharedInputHistoryStorage.PersistedState> {
    companion object {
        fun getInstance(project: Project): SharedInputHistoryStorage = project.service()
        /**
         * Caps both the history built in getInputHistory and the number of entries written on
         * save.
         */
        private const val MAX_ENTRIES = 40
    }

    private var persistedState = PersistedState()

    /**
     * Null means the history is not yet built, or loadState has invalidated it.
     */
    private var _inputHistory: InputHistory<List<ContextItem>>? = null

    @Synchronized
    fun getInputHistory(): InputHistory<List<ContextItem>> {
        if (_inputHistory == null) {
            // Entries whose toInput returns null, such as those with blank queries, are left out
            // here.
            val list = persistedState.entries.mapNotNull { it.toInput() }
            _inputHistory = InputHistory(list, emptyList(), MAX_ENTRIES)
        }
        return _inputHistory!!
    }

    @Synchronized
    override fun getState(): PersistedState {
        // The persisted list is rebuilt from the committed entries on every save. With 55
        // committed entries, only the last 40 are written.
        persistedState.entries = getInputHistory().committedEntries().takeLast(MAX_ENTRIES).map { PersistedInputEntry.from(it) }.toMutableList()
        return persistedState
    }

    @Synchronized
    override fun loadState(state: PersistedState) {
        persistedState = state
        // Clearing the cache makes the next getInputHistory rebuild from the newly loaded entries
        // instead of returning the old history.
        _inputHistory = null
    }

    data class PersistedState(
        @get:XCollection(propertyElementName = "inputEntries", style = XCollection.Style.v2) var entries: MutableList<PersistedInputEntry> = mutableListOf(),
    )
}
