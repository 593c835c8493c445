// Stand-in for the IntelliJ Platform's DiffRequestFactory: a request comparing two files (their documents); not the real platform.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class DiffRequestFactory {
    open fun createFromFiles(project: Project?, file1: VirtualFile?, file2: VirtualFile?): SimpleDiffRequest {
        fun side(file: VirtualFile?) = DiffContentFactory.getInstance().let { f ->
            val document = file?.let { FileDocumentManager.getInstance().getDocument(it) }
            // A null file becomes an empty read-only text side here, where the platform gives an
            // empty non-document content.
            if (document != null) f.create(project, document, file.fileType) else f.create(project, "", null)
        }
        return SimpleDiffRequest(null, side(file1), side(file2), file1?.name, file2?.name)
    }

    companion object {
        private val instance = DiffRequestFactory()
        @JvmStatic fun getInstance(): DiffRequestFactory = instance
    }
}
