// Stand-in for the bundled YAML plugin's YAMLFileImpl: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi.impl

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile

/**
 * YAML [text] injected into a range of [context] (a Markdown file's front matter): its offsets are its own, from 0;
 * its virtual file is a window on the host file.
 */
class YAMLFileImpl(override val project: Project, val context: PsiElement, override val text: String) : UserDataHolderBase(), YAMLFile {
    private class Window(override val delegate: VirtualFile, text: String) :
        LightVirtualFile(delegate.name, YAMLLanguage.INSTANCE, text), VirtualFileWindow

    private val docs: List<YAMLDocument> = YAMLParser(text).parseDocuments().onEach { (it as YAMLDocumentImpl).parent = this }

    override val virtualFile: VirtualFile = Window(context.containingFile!!.virtualFile, text)
    override val documents: List<YAMLDocument> get() = docs
    override val children: Array<PsiElement> get() = docs.toTypedArray()
    override val language: Language get() = YAMLLanguage.INSTANCE
    override val name: String get() = virtualFile.name
    override val fileType: FileType get() = virtualFile.fileType
    override val viewProvider: FileViewProvider = object : FileViewProvider {
        override val virtualFile: VirtualFile get() = this@YAMLFileImpl.virtualFile
        // The view provider gives no document in this stub, whereas an injected YAML file in the
        // platform has a document window on the host's document.
        override val document: Document? get() = null
        override val manager: PsiManager get() = PsiManager.getInstance(project)
        override val baseLanguage: Language get() = YAMLLanguage.INSTANCE
        override val allFiles: List<PsiFile> get() = listOf(this@YAMLFileImpl)
    }
    override val containingDirectory: PsiDirectory? get() = null
    override val textRange: TextRange get() = TextRange(0, text.length)
    override val parent: PsiElement? get() = null
    override val isValid: Boolean get() = context.isValid
    override fun toString(): String = "YAMLFile:$name"
}
