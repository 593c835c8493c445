package com.intellij.diff
// Stand-in for the IntelliJ Platform's DiffContentFactory: diff sides from a text (a new read-only document) or a live document; not the real platform.
import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

open class DiffContentFactory {
    open fun create(project: Project?, text: String, type: FileType?): DocumentContent =
        DocumentContent(EditorFactory.getInstance().createDocument(text).apply { setReadOnly(true) }, type)

    open fun create(project: Project?, document: Document, type: FileType?): DocumentContent = DocumentContent(document, type)

    companion object {
        private val instance = DiffContentFactory()
        @JvmStatic fun getInstance(): DiffContentFactory = instance
    }
}
