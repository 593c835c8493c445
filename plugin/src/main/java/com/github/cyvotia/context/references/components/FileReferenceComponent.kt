package com.github.cyvotia.context.references.components

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * A plain file reference chip: the base component with nothing of its own.
 */
class FileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider)
