/*
 * Project-level persistent state kept in the workspace file. The platform calls getState to save
 * and loadState to restore, and settings(project) hands out the current WorkspaceState object for
 * reading or changing.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project

/**
 * Project-level settings: the folders (relative to the project root) that hold the workspace instruction and
 * prompt files.
 */
@Service(Service.Level.PROJECT)
@State(name = "CopilotWorkspaceSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class CopilotWorkspaceSettings : PersistentStateComponent<CopilotWorkspaceSettings.WorkspaceState> {
    class WorkspaceState {
        /**
         * These defaults hold until loadState supplies a saved state in place of this object.
         */
        var instructionFileLocations: List<String> = listOf(".github/instructions")
        var promptFileLocations: List<String> = listOf(".github/prompts")
    }

    private var state = WorkspaceState()

    override fun getState(): WorkspaceState = state

    override fun loadState(state: WorkspaceState) {
        this.state = state
    }

    companion object {
        @JvmStatic
        fun settings(project: Project): WorkspaceState =
            project.getService(CopilotWorkspaceSettings::class.java).state
    }
}
