/*
 * Refuses to save any document that currently carries the Copilot save-veto flag, whether the save
 * is explicit or not.
 */
package com.github.cyvotia.inline

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer

internal class CopilotInlineCompletionSaveVetoer : FileDocumentSynchronizationVetoer() {
    override fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean = !KEY.isIn(document)
}
