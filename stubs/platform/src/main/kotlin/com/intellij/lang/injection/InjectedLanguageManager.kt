// Stand-in for the IntelliJ Platform's InjectedLanguageManager: a plain host implementation, not the real platform.
package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.intellij.plugins.markdown.lang.psi.MarkdownFrontMatterHeader
import org.jetbrains.yaml.psi.impl.YAMLFileImpl

/** The languages injected into the host's PSI: the YAML of a Markdown file's front matter. */
class InjectedLanguageManager private constructor(private val project: Project) {
    /** The files injected into [host], each with its range in the host's file; null when none is. */
    fun getInjectedPsiFiles(host: PsiElement): List<Pair<PsiElement, TextRange>>? {
        val header = host as? MarkdownFrontMatterHeader ?: return null
        val text = header.containingFile?.text ?: return null
        val yaml = header.getUserData(YAML)?.takeIf { it.text == header.contentRange.substring(text) }
            ?: YAMLFileImpl(project, header, header.contentRange.substring(text)).also { header.putUserData(YAML, it) }
        return listOf(Pair(yaml, header.contentRange))
    }

    /** The file an injected file is injected into (a file that is not injected is its own top-level file). */
    fun getTopLevelFile(element: PsiElement): PsiFile? {
        val file = element.containingFile
        return if (file is YAMLFileImpl) file.context.containingFile else file
    }

    companion object {
        private val KEY = Key.create<InjectedLanguageManager>("host.injectedLanguageManager")
        private val YAML = Key.create<YAMLFileImpl>("host.injectedYaml")

        @JvmStatic
        fun getInstance(project: Project): InjectedLanguageManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return InjectedLanguageManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
