/*
 * Renders a reference chip for a line range inside a file, labelled "name:start" or
 * "name:start-end", with the full path in the tooltip. The constructor calls updateRange so the
 * label exists from the start, and later calls can replace the range. Clicking opens an editor at
 * the selection start. If opening fails, an editable chip removes itself. Removal of an editable
 * agent chip goes through the project's agent input context service, and other chips fall back to
 * the base class.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

open class SelectionReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    startLine: Int,
    endLine: Int,
    referenceType: ReferenceType = ReferenceType.AGENT,
    isReadOnly: Boolean = true,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    private val selectionReference: FileChatReference? = null,
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider) {

    // Mutable copies of the constructor arguments, so updateRange can replace them and
    // openFileOrRemove can use startLine when no stored range exists.
    private var startLine = startLine
    private var endLine = endLine

    init {
        updateRange(this.startLine, this.endLine)
    }

    fun updateRange(newStartLine: Int, newEndLine: Int) {
        startLine = newStartLine
        endLine = newEndLine

        // A single line collapses to one number: 7 and 7 gives "7", while 7 and 12 gives "7-12".
        val rangeText = if (newStartLine == newEndLine) {
            "$newStartLine"
        } else {
            "$newStartLine-$newEndLine"
        }

        fileNameLabel.text = "${virtualFile.name}:$rangeText"
        toolTipText = "${virtualFile.path}:$rangeText"
    }

    override fun handleRemovalAction() {
        // Only an editable agent chip that has a stored reference removes its matching ContextItem
        // from the context service; if selectionRange yields null, nothing is removed.
        if (!isReadOnly && referenceType == ReferenceType.AGENT && selectionReference != null) {
            val contextService = project.service<CopilotAgentInputContextService>()
            ContextItem.selectionRange(selectionReference, virtualFile.name)?.let { contextService.removeItem(it) }
        } else {
            super.handleRemovalAction()
        }
    }

    override fun openFileOrRemove() {
        try {
            val range = selectionReference?.range
            val openDescriptor = OpenFileDescriptor(
                project, virtualFile,
                range?.start?.line ?: (startLine - 1),
                range?.start?.character ?: 0
            )
            // The !! turns a null editor result into an exception so the catch below handles it
            // like any other failure.
            FileEditorManager.getInstance(project).openEditor(openDescriptor, true)!!
        } catch (_: Throwable) {
            if (!isReadOnly) {
                handleRemovalAction()
            }
        }
    }
}
