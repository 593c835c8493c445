/*
 * Picks which ReferenceComponent subclass will show a referenced file, testing the cases in a
 * fixed priority order: current-file flag, directory, isMcpTool, image, a reference with a range,
 * and otherwise a plain file. Every branch but the selection one passes on the same logger, PSI
 * manager provider and content exclusion service. The selection branch instead passes the
 * FileChatReference itself and turns its 0-based range into 1-based lines. Callers need only the
 * file, project and reference type; every other argument has a default.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * Factory for creating appropriate reference components based on content type.
 */
object ReferenceComponentFactory {

    /**
     * Creates the appropriate reference component for the given file.
     *
     * @param virtualFile the file to display
     * @param project the current project
     * @param referenceType the type of the reference
     * @param isCurrentFile if true, this is the current file reference
     * @param isReadOnly if true, component cannot be removed
     * @param log logger
     * @param psiManagerProvider provider for PSI manager
     * @param contentExclusionsStatusService service for content exclusions
     * @param reference optional reference data for selection references
     * @return the appropriate ReferenceComponent subclass
     */
    fun create(
        virtualFile: VirtualFile,
        project: Project,
        referenceType: ReferenceType,
        isCurrentFile: Boolean = false,
        isReadOnly: Boolean = false,
        log: Logger = GitHubLogger(ReferenceComponent::class.java),
        psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
        contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
        reference: FileChatReference? = null
    ): ReferenceComponent {
        // The order of the branches decides ties: the isCurrentFile flag wins over everything, so
        // a current file that is also a directory or an image still becomes a
        // CurrentFileReferenceComponent.
        return if (isCurrentFile) {
            CurrentFileReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
                contentExclusionsStatusService = contentExclusionsStatusService
            )
        } else if (virtualFile.isDirectory) {
            DirectoryReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
                contentExclusionsStatusService = contentExclusionsStatusService
            )
        } else if (isMcpTool(virtualFile)) {
            // Checked before the image test, so a file that isMcpTool accepts never reaches the
            // image or selection branches.
            ToolReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
                contentExclusionsStatusService = contentExclusionsStatusService
            )
        } else if (isImageFile(virtualFile)) {
            ImageReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
                contentExclusionsStatusService = contentExclusionsStatusService
            )
        } else if (reference?.range != null) {
            // The branch condition has already seen a non-null range, and a null reference never
            // gets this far.
            val range = reference.range!!
            // Convert 0-based lines to 1-based
            val startLine = range.start.line + 1
            val endLine = range.end.line + 1
            // Here log, psiManagerProvider and contentExclusionsStatusService are not passed on,
            // so SelectionReferenceComponent falls back to its own defaults for them.
            SelectionReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                startLine = startLine,
                endLine = endLine,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                selectionReference = reference
            )
        } else {
            // Also catches a reference that is null or has no range, so a non-directory, non-image
            // file with no selection is always shown whole.
            FileReferenceComponent(
                virtualFile = virtualFile,
                project = project,
                referenceType = referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
                contentExclusionsStatusService = contentExclusionsStatusService
            )
        }
    }
}
