package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component

/**
 * Restores the files an agent session changed to their state at a checkpoint (a request message),
 * reading the working sets the responses recorded.
 */
class AgentRestoreHelper(private val project: Project, private val diffService: DiffService) {
    /** A file of a recorded working set and the content the agent proposed for it. */
    data class WorkingSetFile(val file: VirtualFile, val originalContent: String, val newContent: String?)

    fun confirmRestoration(): Boolean = Messages.showYesNoDialog(
        project,
        CopilotBundle.get("copilot.agent.session.restore.confirmation.message"),
        CopilotBundle.get("copilot.agent.session.restore.confirmation.title"),
        Messages.getQuestionIcon(),
    ) == Messages.YES

    /** The working set files recorded by the message components in [range], in order. */
    fun extractWorkingSetDataFromComponents(components: List<Component>, range: IntRange): Sequence<WorkingSetFile> =
        range.asSequence().mapNotNull { components.getOrNull(it) as? CopilotAgentMessageComponent }
            .flatMap { it.message.contents.reveal().filterIsInstance<MessageContent.WorkingSet>() }
            .flatMap { it.files }
            .map { WorkingSetFile(it.file, it.originalContent, it.content) }

    /** The working set files in [range] that their request changed (a request records an earlier one's pending file unchanged). */
    fun extractChangedFilesFromComponents(components: List<Component>, range: IntRange): Sequence<WorkingSetFile> =
        extractWorkingSetDataFromComponents(components, range).filter { it.newContent != it.originalContent }

    /** The files changed from the checkpoint at [messageIndex] on. */
    fun findAffectedFiles(components: List<Component>, messageIndex: Int): Set<VirtualFile> =
        extractChangedFilesFromComponents(components, messageIndex..components.lastIndex).map { it.file }.toSet()

    /** For each file in [files], its content before the first change made from [messageIndex] on. */
    fun determineFileRestorationStates(components: List<Component>, messageIndex: Int, files: Set<VirtualFile>): Map<VirtualFile, String> =
        extractWorkingSetDataFromComponents(components, messageIndex..components.lastIndex)
            .filter { it.file in files }
            .distinctBy { it.file }
            .associate { it.file to it.originalContent }

    /** Drops the files' pending diffs and writes their restored content. */
    fun restoreFiles(filesToRestore: Map<VirtualFile, String>) {
        filesToRestore.forEach { (file, content) ->
            diffService.discardChanges(file, triggerCallbacks = false)
            FileUtil.updateDocumentContent(project, file, content)
        }
    }
}
