package com.github.cyvotia.lang.agent.lsp

import com.github.cyvotia.lang.languageIdOf
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the agent's copy of the documents open in editors: didOpen when the first editor of a file
 * opens, didChange (whole text, next version) on each edit, didClose when its last editor closes.
 * [openAll] sends didOpen for every open document again, for a newly started agent process; until the
 * first one (the agent initialized) no document is sent, so none is opened twice.
 * This is the one sync: requests that name a document give the [version] sent here last.
 */
class TextDocumentSyncListener(private val parentDisposable: Disposable) : EditorFactoryListener, DocumentListener {
    private val versions = ConcurrentHashMap<String, Int>()
    @Volatile private var opened = false

    fun install() {
        val factory = EditorFactory.getInstance()
        factory.addEditorFactoryListener(this, parentDisposable)
        factory.eventMulticaster.addDocumentListener(this, parentDisposable)
    }

    /** Sends didOpen for each document that has an editor. */
    fun openAll() {
        versions.clear()
        opened = true
        ApplicationManager.getApplication().runReadAction(Runnable {
            EditorFactory.getInstance().allEditors.map { it.document }.distinct().forEach { open(it) }
        })
    }

    /** The version of [document] last sent to the agent; sends didOpen first when it was not sent yet. */
    fun version(document: Document): Int {
        ApplicationManager.getApplication().runReadAction(Runnable { open(document) })
        return uriOf(document)?.let { versions[it] } ?: 0
    }

    override fun editorCreated(event: EditorFactoryEvent) {
        open(event.editor.document)
    }

    override fun editorReleased(event: EditorFactoryEvent) {
        val document = event.editor.document
        val others = EditorFactory.getInstance().getEditors(document).count { it != event.editor }
        if (others > 0) return
        val uri = uriOf(document) ?: return
        if (versions.remove(uri) != null) {
            send(DidCloseTextDocument(TextDocumentIdentifier(uri)))
        }
    }

    override fun documentChanged(event: DocumentEvent) {
        val document = event.document
        val uri = uriOf(document) ?: return
        val version = versions.computeIfPresent(uri) { _, v -> v + 1 } ?: return
        send(DidChangeTextDocument(VersionedTextDocumentIdentifier(uri, version), listOf(ContentChange(document.text))))
    }

    private fun open(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        val uri = VirtualFileUri.from(file).uri
        if (!opened || versions.putIfAbsent(uri, 0) != null) return
        send(DidOpenTextDocument(TextDocumentItem(uri, languageIdOf(file, EditorFactory.getInstance().getEditors(document).firstNotNullOfOrNull { it.project }), 0, document.text)))
    }

    private fun uriOf(document: Document): String? =
        FileDocumentManager.getInstance().getFile(document)?.let { VirtualFileUri.from(it).uri }

    private fun send(notification: JsonRpcNotification) {
        CopilotAgentProcessService.getInstance().executeNotification(notification)
    }


    private class TextDocumentItem(
        @SerializedName("uri") val uri: String,
        @SerializedName("languageId") val languageId: String,
        @SerializedName("version") val version: Int,
        @SerializedName("text") val text: String,
    )

    private class TextDocumentIdentifier(@SerializedName("uri") val uri: String)

    private class VersionedTextDocumentIdentifier(@SerializedName("uri") val uri: String, @SerializedName("version") val version: Int)

    private class ContentChange(@SerializedName("text") val text: String)

    private class DidOpenTextDocument(@SerializedName("textDocument") val textDocument: TextDocumentItem) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didOpen"
    }

    private class DidChangeTextDocument(
        @SerializedName("textDocument") val textDocument: VersionedTextDocumentIdentifier,
        @SerializedName("contentChanges") val contentChanges: List<ContentChange>,
    ) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didChange"
    }

    private class DidCloseTextDocument(@SerializedName("textDocument") val textDocument: TextDocumentIdentifier) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didClose"
    }
}
