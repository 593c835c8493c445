/*
 * Opens the customization file of a given kind in the editor, or lists the existing files of a
 * kind. The six instruction and prompt kinds handled by the `when` are passed to
 * CopilotInstructionsFileService. Any other kind is resolved under a base path picked by its
 * scope: the Copilot config path for Global, or the project's .github folder for Workspace. A
 * missing file is written with the kind's default content, chat modes are refreshed, and the file
 * is opened. Any focused settings dialog is then closed. The service keeps no state, so each call
 * guesses the project again.
 */
package com.github.cyvotia.customization

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.copilotInstructions.service.CopilotInstructionsFileService
import com.github.cyvotia.util.ApplicationUtil
import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.util.application
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.writeText
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence

@Service(Service.Level.APP)
class CustomizationFileService {

    fun open(file: CustomizationFile, createIfNotExists: Boolean = true) {
        val instructionsFileService = application.service<CopilotInstructionsFileService>()
        when (file) {
            CustomizationFile.copilotInstruction -> instructionsFileService.openOrCreateWorkspaceCopilotInstructionsFile()
            CustomizationFile.globalCopilotInstruction -> instructionsFileService.openCopilotInstructionsFile()
            CustomizationFile.customInstruction -> instructionsFileService.openOrCreateInstructionFile()
            CustomizationFile.gitCommitInstruction -> instructionsFileService.openOrCreateWorkspaceGitCommitInstructionsFile()
            CustomizationFile.globalGitCommitInstruction -> instructionsFileService.openGitCommitInstructionsFile()
            CustomizationFile.prompt -> instructionsFileService.openOrCreatePromptFile()

            else -> {
                // Returns silently when no usable project is found or the kind has no relative
                // path, so nothing is created or opened.
                val project = guessProject() ?: return
                val customizationFile = getCustomizationFile(project, file) ?: return

                // With createIfNotExists false, a missing file is neither created nor opened, and
                // chat modes are not refreshed.
                if (!createIfNotExists && !Files.exists(customizationFile)) {
                    return
                }


                // Create the parent directory if it doesn't exist
                val customizationDir = customizationFile.parent
                if (!Files.exists(customizationDir)) {
                    Files.createDirectories(customizationDir)
                }

                // An existing file is never overwritten; default content is written only when the
                // file is first created.
                if (!Files.exists(customizationFile)) {
                    customizationFile.writeText(file.defaultContent)
                }

                // refresh chat mode
                project.service<ChatModeService>().refreshChatModes()

                // The editor opens first, and the settings dialog that may have started this call
                // closes after it.
                openFileInEditor(project, customizationFile)
                closeSettingsDialog()
            }
        }
    }

    fun enumerate(file: CustomizationFile): Sequence<Path> {
        // Yields an empty sequence rather than failing when there is no project or no base path,
        // such as a Workspace kind whose project has no basePath.
        val project = guessProject() ?: return emptySequence()
        val basePath = getBasePath(project, file) ?: return emptySequence()

        return file.enumerateAllFilePaths(basePath)
    }

    private fun guessProject(): Project? {
        // A focused IDE frame gives the most direct project; otherwise ApplicationUtil is asked,
        // and then the first open project that is initialized and not disposed.
        val recentFocusedWindow: Window? = WindowManagerEx.getInstanceEx().mostRecentFocusedWindow
        if (recentFocusedWindow is IdeFrame) return recentFocusedWindow.project

        return ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull { it.isInitialized && !it.isDisposed }
    }

    private fun getBasePath(project: Project, file: CustomizationFile): Path? = when (file.scope) {
        CustomizationFileScope.Global -> copilotConfigPath
        // For example, a project basePath of /work/app gives /work/app/.github as the base.
        CustomizationFileScope.Workspace -> project.basePath?.let { Paths.get(it, GITHUB_DIR) }
    }

    private fun getCustomizationFile(project: Project, file: CustomizationFile): Path? {
        val basePath = getBasePath(project, file) ?: return null
        val relativeFilePath = file.relativeFilePath ?: return null
        return basePath.resolve(relativeFilePath)
    }

    private fun openFileInEditor(project: Project, filePath: Path) {
        val localFileSystem = LocalFileSystem.getInstance()
        // The VFS may not yet know a file just written through java.nio, so a refreshing lookup
        // follows; if both fail, nothing is opened.
        val file = localFileSystem.findFileByNioFile(filePath) ?: localFileSystem.refreshAndFindFileByNioFile(filePath)
        ?: return
        // Open the file in editor
        FileEditorManager.getInstance(project).openFile(file, true)
    }

    private fun closeSettingsDialog() {
        // This is null when no settings dialog has focus; otherwise the dialog is closed as if OK
        // were pressed.
        val wrapper: DialogWrapper? = SettingsDialog.findInstanceFromFocus()
        wrapper?.close(DialogWrapper.OK_EXIT_CODE)
    }

    companion object {
        fun getInstance() = application.service<CustomizationFileService>()

        private const val GITHUB_DIR = ".github"

    }
}
