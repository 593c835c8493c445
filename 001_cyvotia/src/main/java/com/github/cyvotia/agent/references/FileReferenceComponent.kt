/*
 * A plain file reference chip that adds nothing of its own and passes the file, project, logger,
 * PSI manager supplier and content-exclusion service straight to ReferenceComponent. By default
 * the logger is tagged with ReferenceComponent's class, and the PSI manager is fetched for the
 * project only when the supplier is invoked.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class FileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) :
    ReferenceComponent(
        virtualFile = virtualFile,
        project = project,
        log = log,
        psiManagerProvider = psiManagerProvider,
        contentExclusionsStatusService = contentExclusionsStatusService,
    )
