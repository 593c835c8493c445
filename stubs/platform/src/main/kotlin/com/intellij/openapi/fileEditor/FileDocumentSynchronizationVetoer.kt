package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileDocumentSynchronizationVetoer: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

abstract class FileDocumentSynchronizationVetoer {
    open fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean = true
    open fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean = true
    companion object {
        @JvmField val EP_NAME: ExtensionPointName<FileDocumentSynchronizationVetoer> =
            ExtensionPointName.create("com.intellij.fileDocumentSynchronizationVetoer")
    }
}
