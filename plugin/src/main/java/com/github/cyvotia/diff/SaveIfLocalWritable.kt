package com.github.cyvotia.diff

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/** Writes the document of a diffed file to disk, when the file is a writable local file. */
internal fun saveIfLocalWritable(file: VirtualFile, document: Document?) {
    if (document != null && file.isInLocalFileSystem && file.isWritable) {
        FileDocumentManager.getInstance().saveDocument(document)
    }
}
