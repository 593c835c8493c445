/*
 * Small editor helpers for the completion code.
 */
package com.github.cyvotia.editor

import com.intellij.openapi.editor.Document

object CopilotEditorUtil {
    /** The document's modification stamp; it changes with every edit. */
    @JvmStatic
    fun getDocumentModificationStamp(document: Document): Long = document.modificationStamp
}
