/*
 * Each public method picks one customization file kind and calls openOrCreate. openOrCreate finds
 * a project, picks the base folder by the file's scope and resolves the file path. It writes the
 * default content only when the file is absent, then opens the file with focus. Any piece it
 * cannot resolve ends the call silently: no open project, no project base path, no relative path,
 * or no virtual file.
 */
package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileScope
import com.github.cyvotia.util.ApplicationUtil
import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.writeText

/**
 * Opens the instruction and prompt files in the editor of the current project, creating a missing file (and its
 * folder) with the kind's default content first. Workspace files live under `<project>/.github`, global ones in
 * [copilotConfigPath].
 */
@Service(Service.Level.APP)
class CopilotInstructionsFileService {
    fun openOrCreateWorkspaceCopilotInstructionsFile() = openOrCreate(CustomizationFile.copilotInstruction)

    fun openCopilotInstructionsFile() = openOrCreate(CustomizationFile.globalCopilotInstruction)

    fun openOrCreateInstructionFile() = openOrCreate(CustomizationFile.customInstruction)

    fun openOrCreateWorkspaceGitCommitInstructionsFile() = openOrCreate(CustomizationFile.gitCommitInstruction)

    fun openGitCommitInstructionsFile() = openOrCreate(CustomizationFile.globalGitCommitInstruction)

    fun openOrCreatePromptFile() = openOrCreate(CustomizationFile.prompt)

    private fun openOrCreate(file: CustomizationFile) {
        // When no current project is found, the first open project that is not disposed is used
        // instead.
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed } ?: return
        val basePath = when (file.scope) {
            CustomizationFileScope.Global -> copilotConfigPath
            // Workspace files need the project's base path; a project without one cannot host
            // them, so the call returns.
            CustomizationFileScope.Workspace -> project.basePath?.let { Paths.get(it, ".github") } ?: return
        }
        // A kind with no relative path has nothing to open.
        val path = basePath.resolve(file.relativeFilePath ?: return)
        // An existing file is never overwritten. createDirectories also creates missing parent
        // folders and accepts ones that already exist.
        if (!Files.exists(path)) {
            Files.createDirectories(path.parent)
            path.writeText(file.defaultContent)
        }
        // The lookup refreshes first, so a file written just above is found.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }

    companion object {
        fun getInstance(): CopilotInstructionsFileService = application.service<CopilotInstructionsFileService>()
    }
}
