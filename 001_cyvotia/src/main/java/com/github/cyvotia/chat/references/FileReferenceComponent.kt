package com.github.cyvotia.chat.references

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * Implementation of reference component that represents a file
 */
class FileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService)
