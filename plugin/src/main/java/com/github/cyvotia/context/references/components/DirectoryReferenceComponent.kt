/*
 * Overrides only iconForFile, so label, tooltip, close button, click handling and painting all
 * come from ReferenceComponent. The base constructor shows the file-type icon first, then calls
 * this override on the EDT coroutine with the exclusion result.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.Icon

/**
 * A reference chip for a folder: shows the folder icon, or the blocked icon for an excluded one.
 */
class DirectoryReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider) {

    // Unlike the base version, this never looks up the PSI file or takes a read lock, so every
    // folder that is not blocked shows the same folder icon.
    override suspend fun iconForFile(isBlocked: Boolean): Icon =
        if (isBlocked) CopilotIcons.CopilotBlocked else AllIcons.Nodes.Folder
}
