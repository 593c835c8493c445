package com.github.cyvotia.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * The language id the agent gets for [file]: the `languageIdSupport` extensions' mapping of its PSI file
 * when [project] is known, else the mapping of its file type.
 */
fun languageIdOf(file: VirtualFile, project: Project?): String {
    val psiFile = project?.takeIf { !it.isDisposed }?.let { ApplicationManager.getApplication().runReadAction(Computable { PsiManager.getInstance(it).findFile(file) }) }
    val info = if (psiFile != null) LanguageInfoManager.findLanguageMapping(psiFile) else LanguageInfoManager.findFallback(file)
    return info.getVSCodeIdWithFallback()
}
