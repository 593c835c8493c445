/*
 * Shows a file reference limited to a line range: the label and tooltip carry the 1-based range,
 * clicking opens the editor at the start of the selection, and removal of an editable agent
 * selection goes to AgentSelectionReferenceRemovalListener instead of the base removal. The
 * startLine and endLine values are taken as 1-based, the form ReferenceComponentFactory produces.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.agent.references.AgentSelectionReferenceRemovalListener
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

open class SelectionReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    private val startLine: Int,
    private val endLine: Int,
    referenceType: ReferenceType = ReferenceType.AGENT,
    isReadOnly: Boolean = true,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
    private val selectionReference: FileChatReference? = null
) : ReferenceComponent(
    virtualFile,
    project,
    referenceType,
    isReadOnly,
    log,
    psiManagerProvider,
    contentExclusionsStatusService
) {

    init {
        // Show line range in label; use endLine only when multiline
        val rangeText = if (startLine == endLine) "$startLine" else "$startLine-$endLine"
        // The label shows only the file name while the tooltip shows the full path, for example
        // "Foo.kt:10-12" next to "/src/Foo.kt:10-12".
        fileNameLabel.text = "${virtualFile.name}:$rangeText"
        toolTipText = "${virtualFile.path}:$rangeText"
    }

    override fun handleRemovalAction() {
        // All three conditions must hold; a read-only component (the default here), a non-agent
        // type or a missing reference falls back to the base removal.
        if (!isReadOnly && referenceType == ReferenceType.AGENT && selectionReference !== null) {
            AgentSelectionReferenceRemovalListener.onSelectionReferenceRemoval(project, selectionReference)
        } else {
            super.handleRemovalAction()
        }
    }

    override fun openFileOrRemove() {
        val range = selectionReference?.range
        try {
            // Without a range, fall back to the 1-based start line converted to 0-based
            val line = range?.start?.line ?: (startLine - 1)
            val character = range?.start?.character ?: 0
            // The !! turns a null result from openEditor into an exception, which the catch below
            // handles like any other failure to open.
            FileEditorManager.getInstance(project)
                .openEditor(OpenFileDescriptor(project, virtualFile, line, character), true)!!
        } catch (_: Throwable) {
            // When the file cannot be opened the reference is removed if it is editable; a
            // read-only one is left in place with no action.
            if (!isReadOnly) {
                handleRemovalAction()
            }
        }
    }
}
