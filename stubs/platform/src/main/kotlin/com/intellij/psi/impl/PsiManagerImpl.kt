// Stand-in for the IntelliJ Platform's PsiManagerImpl: a plain host implementation, not the real platform.
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap

class PsiManagerImpl(override val project: Project) : PsiManager() {
    private val files = ConcurrentHashMap<VirtualFile, PlainPsiFile>()
    private val dirs = ConcurrentHashMap<VirtualFile, PlainPsiDirectory>()

    override fun findFile(file: VirtualFile): PsiFile? {
        if (!file.isValid || file.isDirectory) return null
        return files.getOrPut(file) { PlainPsiFile(this, file) }
    }

    override fun findDirectory(file: VirtualFile): PsiDirectory? {
        if (!file.isValid || !file.isDirectory) return null
        return dirs.getOrPut(file) { PlainPsiDirectory(this, file) }
    }

    override fun findViewProvider(file: VirtualFile): FileViewProvider? = (findFile(file) as PlainPsiFile?)?.viewProvider

    /**
     * Only equals decides here, whereas the platform also asks each element's isEquivalentTo.
     */
    override fun areElementsEquivalent(element1: PsiElement?, element2: PsiElement?): Boolean = element1 == element2

    /**
     * Membership here is a path prefix under project.basePath, not the platform's project file
     * index, so excluded folders count and content roots outside the base folder do not.
     */
    override fun isInProject(element: PsiElement): Boolean {
        val vf = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return false
        val base = project.basePath ?: return false
        return vf.path == base || vf.path.startsWith("$base/")
    }

    override fun dropPsiCaches() { files.clear(); dirs.clear() }

    /** The language of [file]: LightVirtualFile's own, else its file type's (plain text otherwise). */
    internal fun languageOf(file: VirtualFile): Language =
        (file as? LightVirtualFile)?.language ?: (file.fileType as? LanguageFileType)?.language ?: PlainTextLanguage.INSTANCE

    class PlainPsiFile internal constructor(private val psiManager: PsiManagerImpl, override val virtualFile: VirtualFile) :
        UserDataHolderBase(), PsiFile {
        override val viewProvider: FileViewProvider = object : FileViewProvider {
            override val virtualFile: VirtualFile get() = this@PlainPsiFile.virtualFile
            override val document: Document? get() = FileDocumentManager.getInstance().getDocument(virtualFile)
            override val manager: PsiManager get() = psiManager
            override val baseLanguage: Language get() = language
            override val allFiles: List<PsiFile> get() = listOf(this@PlainPsiFile)
        }
        override val project: Project get() = psiManager.project
        override val manager: PsiManager get() = psiManager
        override val language: Language get() = psiManager.languageOf(virtualFile)
        override val name: String get() = virtualFile.name
        override val fileType: FileType get() = virtualFile.fileType
        override val text: String
            get() = FileDocumentManager.getInstance().getCachedDocument(virtualFile)?.text
                ?: try { VfsUtilCore.loadText(virtualFile) } catch (e: Exception) { "" }
        override val textRange: TextRange get() = TextRange(0, textLength)
        override val textLength: Int get() = text.length
        override val parent: PsiDirectory? get() = containingDirectory
        override val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { psiManager.findDirectory(it) }
        override val children: Array<PsiElement>
            get() = if (language == org.intellij.plugins.markdown.lang.MarkdownLanguage.INSTANCE)
                org.intellij.plugins.markdown.lang.psi.MarkdownFrontMatterHeader.childrenOf(this) else PsiElement.EMPTY_ARRAY
        override val isValid: Boolean get() = virtualFile.isValid
        override val isWritable: Boolean get() = virtualFile.isWritable
        override fun toString(): String = "PsiFile:$name"
    }

    class PlainPsiDirectory internal constructor(private val psiManager: PsiManagerImpl, override val virtualFile: VirtualFile) :
        UserDataHolderBase(), PsiDirectory {
        override val project: Project get() = psiManager.project
        override val manager: PsiManager get() = psiManager
        override val language: Language get() = Language.ANY
        override val name: String get() = virtualFile.name
        override val text: String? get() = null
        override val textRange: TextRange? get() = null
        override val parent: PsiDirectory? get() = parentDirectory
        override val parentDirectory: PsiDirectory? get() = virtualFile.parent?.let { psiManager.findDirectory(it) }
        override val children: Array<PsiElement>
            get() = (virtualFile.children ?: emptyArray()).mapNotNull { if (it.isDirectory) psiManager.findDirectory(it) else psiManager.findFile(it) }.toTypedArray()
        override val files: Array<PsiFile> get() = children.filterIsInstance<PsiFile>().toTypedArray()
        override val subdirectories: Array<PsiDirectory> get() = children.filterIsInstance<PsiDirectory>().toTypedArray()
        override fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.let { psiManager.findFile(it) }
        override fun findSubdirectory(name: String): PsiDirectory? = virtualFile.findChild(name)?.let { psiManager.findDirectory(it) }
        override val containingFile: PsiFile? get() = null
        override val isValid: Boolean get() = virtualFile.isValid
        override fun toString(): String = "PsiDirectory:${virtualFile.path}"
    }
}
