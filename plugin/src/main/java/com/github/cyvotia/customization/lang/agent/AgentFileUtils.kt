/*
 * Decides whether a file or PSI element belongs to an agent file's front matter. isAgentFile
 * requires the agent extension and then matches the file's physical path against the paths that
 * CustomizationFileService enumerates, which are held through cacheForDuration for one second.
 * resolvePhysicalPath lets injected and in-memory files reach that comparison through the file
 * they wrap.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.github.cyvotia.util.cacheForDuration
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.yaml.YAMLElementTypes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

const val AGENT_FILE_EXTENSION = ".agent.md"

private val agentFiles by cacheForDuration(1.seconds) {
    CustomizationFileService.getInstance().enumerate(CustomizationFile.agent).toSet()
}

/**
 * True only for a YAML PSI file in an agent file whose top-level file, once out of any language
 * injection, is Markdown.
 */
internal fun PsiFile.isAgentFileHeader(project: Project): Boolean {
    val virtualFile = this.virtualFile ?: return false
    if (!virtualFile.isAgentFile()) {
        return false
    }
    if (this.language != org.jetbrains.yaml.YAMLLanguage.INSTANCE) {
        return false
    }

    val topLevelFile = InjectedLanguageManager.getInstance(project).getTopLevelFile(this) ?: return false
    return topLevelFile.language == org.intellij.plugins.markdown.lang.MarkdownLanguage.INSTANCE
}

internal fun VirtualFile.isAgentFile(): Boolean {
    // The suffix test ignores case and only filters. The file must also be the same on disk as an
    // enumerated agent file, and a file with no resolvable path never matches.
    if (name.endsWith(AGENT_FILE_EXTENSION, ignoreCase = true)) {
        return agentFiles.any { agentFile ->
            resolvePhysicalPath(this)?.let {
                try {
                    Files.isSameFile(agentFile, it)
                } catch (e: java.io.IOException) {
                    false
                }
            } ?: false
        }
    }

    return false
}

/**
 * Uses the file's own path if it has one. Otherwise it follows injected-window delegates and light
 * files' originals one step at a time, until one of them has a path or the chain ends in null.
 */
private fun resolvePhysicalPath(file: VirtualFile): Path? {
    var result: Path? = file.toNioPathOrNull()
    if (result != null) return result

    var current: VirtualFile? = file
    while (result == null && current != null) {
        current = when (current) {
            is VirtualFileWindow -> current.delegate
            is LightVirtualFile -> current.originalFile
            else -> null
        }
        result = current?.toNioPathOrNull()
    }

    return result
}

/**
 * True when the nearest enclosing mapping, not counting the element itself, sits directly under
 * the document. Inside a nested mapping the nearest mapping hangs under a key-value, so the result
 * is false.
 */
internal fun PsiElement.isTopLevelElement(): Boolean {
    val mapping = PsiTreeUtil.getParentOfType(this, org.jetbrains.yaml.psi.YAMLMapping::class.java, true)
        ?: return false
    return (mapping.parent?.elementType == YAMLElementTypes.DOCUMENT)
}
