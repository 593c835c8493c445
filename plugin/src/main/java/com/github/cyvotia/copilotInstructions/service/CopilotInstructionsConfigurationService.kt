/*
 * Every property reads its file again on each access, so nothing is cached between calls. A
 * missing or unreadable file becomes an invalid, empty result instead of an exception. Listings
 * drop a file that fails to read and keep the rest. Most paths resolve against the config folder,
 * but the Claude instructions file comes from the file listener service.
 */
package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import java.io.File

/**
 * Reads the global instruction and prompt files from [copilotConfigPath]: the global copilot and git commit
 * instructions, and every `*.instructions.md` under `instructions` and `*.prompt.md` under `prompts`.
 */
@Service(Service.Level.APP)
class CopilotInstructionsConfigurationService {
    /**
     * valid is true only when the path is a regular file and its text was read; otherwise content
     * is empty.
     */
    data class InstructionsFromFile(val valid: Boolean, val content: String)

    data class GlobalFile(val fileName: String, val content: String)

    /**
     * The name may contain subfolders, and resolution does not check whether the file exists.
     */
    fun getConfigFile(fileName: String): File = copilotConfigPath.resolve(fileName).toFile()

    val copilotInstructionsFromFile: InstructionsFromFile
        get() = read(getConfigFile("global-copilot-instructions.md"))

    val gitCommitInstructionsFromFile: InstructionsFromFile
        get() = read(getConfigFile("global-git-commit-instructions.md"))

    /**
     * Reads the same file as copilotInstructionsFromFile, again on each access.
     */
    val globalCopilotInstructionsFromFile: InstructionsFromFile
        get() = copilotInstructionsFromFile

    val globalGitCommitInstructionsFromFile: InstructionsFromFile
        get() = gitCommitInstructionsFromFile

    val globalAgentsMdInstructionsFromFile: InstructionsFromFile
        get() = read(getConfigFile("global-agents-instructions.md"))

    val globalClaudeMdInstructionsFromFile: InstructionsFromFile
        get() = read(CopilotInstructionsFileListenerService.getInstance().getGlobalClaudeMdInstructionsFile())

    val allGlobalInstructionFiles: List<GlobalFile>
        get() = listFiles("instructions", ".instructions.md")

    val allGlobalPromptFiles: List<GlobalFile>
        get() = listFiles("prompts", ".prompt.md")

    private fun read(file: File): InstructionsFromFile =
        try {
            // A directory or a missing path at this name yields an invalid result without any
            // attempt to read.
            if (file.isFile) InstructionsFromFile(true, file.readText()) else InstructionsFromFile(false, "")
        } catch (_: Exception) {
            InstructionsFromFile(false, "")
        }

    /**
     * listFiles returns null when the folder is missing or not a directory, which ends up as an
     * empty list. Results are sorted by file name, and a file that fails to read is dropped
     * instead of failing the whole listing.
     */
    private fun listFiles(subDir: String, extension: String): List<GlobalFile> =
        getConfigFile(subDir).listFiles { file -> file.isFile && file.name.endsWith(extension) }
            ?.sortedBy { it.name }
            ?.mapNotNull { file -> runCatching { GlobalFile(file.name, file.readText()) }.getOrNull() }
            ?: emptyList()

    companion object {
        fun getInstance(): CopilotInstructionsConfigurationService = application.service<CopilotInstructionsConfigurationService>()
    }
}
