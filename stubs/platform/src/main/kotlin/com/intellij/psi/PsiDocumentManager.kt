// Stand-in for the IntelliJ Platform's PsiDocumentManager: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** Documents and PSI files of a project; the plain PSI reads the document's text, so every document is always committed. */
open class PsiDocumentManager(val project: Project) {
    fun getPsiFile(document: Document): PsiFile? =
        FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    fun getCachedPsiFile(document: Document): PsiFile? = getPsiFile(document)

    fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

    fun getCachedDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getCachedDocument(file.virtualFile)

    fun commitDocument(document: Document) {}

    fun commitAllDocuments() {}

    fun isCommitted(document: Document): Boolean = true

    fun hasUncommitedDocuments(): Boolean = false

    /**
     * The action runs at once on the calling thread in this stub, whereas the platform may
     * postpone it until pending commits finish and then returns false.
     */
    fun performWhenAllCommitted(action: Runnable): Boolean { action.run(); return true }

    fun performForCommittedDocument(document: Document, action: Runnable) = action.run()

    fun doPostponedOperationsAndUnblockDocument(document: Document) {}

    companion object {
        private val KEY = Key.create<PsiDocumentManager>("host.psiDocumentManager")

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return PsiDocumentManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
