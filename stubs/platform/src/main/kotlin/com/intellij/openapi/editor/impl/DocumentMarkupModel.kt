package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's DocumentMarkupModel: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

object DocumentMarkupModel {
    private val KEY = Key.create<MarkupModelImpl>("DocumentMarkupModel")
    /**
     * Ignores project: one model per document; the platform keeps one per project.
     */
    @JvmStatic
    fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? {
        document.getUserData(KEY)?.let { return it }
        if (!create) return null
        synchronized(document) {
            document.getUserData(KEY)?.let { return it }
            return MarkupModelImpl(document).also { document.putUserData(KEY, it) }
        }
    }
}
