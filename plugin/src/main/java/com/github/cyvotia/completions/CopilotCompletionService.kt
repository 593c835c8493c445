/*
 * Application service that turns an editor position into a completion request and asks the agent
 * for suggestions ("textDocument/inlineCompletion"), naming the document version the agent last got
 * from the one document sync (LSPManager's TextDocumentSyncListener). Results are
 * published to a java.util.concurrent.Flow.Subscriber; shown, accepted and rejected suggestions are
 * reported back to the agent.
 */
package com.github.cyvotia.completions

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsCommand
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import org.jetbrains.concurrency.CancellablePromise
import com.github.cyvotia.lang.languageIdOf
import com.github.cyvotia.editor.CopilotApplyInlayStrategy
import com.github.cyvotia.editor.CopilotEditorUtil
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.InlineCompletionCommand
import com.github.cyvotia.lang.agent.commands.InlineCompletionResult
import com.github.cyvotia.lang.agent.commands.WorkspaceExecuteCommand
import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.request.LineInfo
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.util.concurrent.Flow
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance per application, reached through getInstance; it keeps no per-request state, each
 * fetch has its own done flag.
 */
@Service(Service.Level.APP)
class CopilotCompletionService : Disposable {
    private val log = Logger.getInstance(CopilotCompletionService::class.java)

    /** Completions need a real file on disk behind the editor's document. */
    fun isAvailable(editor: Editor): Boolean {
        if (editor.isDisposed) return false
        val project = editor.project
        // An editor with no project still qualifies; only a disposed project rules it out.
        if (project != null && project.isDisposed) return false
        val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return false
        return file.isInLocalFileSystem
    }

    /**
     * Captures the editor state at [offset] (call in a read action). Returns null when the editor has no file.
     */
    fun createRequest(editor: Editor, offset: Int, type: CompletionType): EditorRequest? {
        if (editor.isDisposed) return null
        val document = editor.document
        val file = FileDocumentManager.getInstance().getFile(document) ?: return null
        // Indent settings are read for the editor's project; tabWidth and the negation of
        // useTabIndents later become the command's formatting options.
        val settings = editor.settings
        return EditorRequest(
            project = editor.project,
            editor = editor,
            completionType = type,
            offset = offset,
            lineInfo = LineInfo.create(document, offset),
            documentModificationSequence = CopilotEditorUtil.getDocumentModificationStamp(document),
            uri = uriOf(file),
            languageId = languageIdOf(file, editor.project),
            documentText = document.text,
            useTabIndents = settings.isUseTabCharacter(editor.project),
            tabWidth = settings.getTabSize(editor.project),
        )
    }

    /**
     * Asks the agent for completions of [request] and publishes the one result to [subscriber], then completes it.
     * With [cycling] the agent is asked for alternatives (trigger kind "invoked"). Errors go to onError; a request
     * disposed before the answer arrives completes without items.
     */
    fun fetchInlineCompletions(
        request: EditorRequest,
        cycling: Boolean,
        subscriber: Flow.Subscriber<InlineCompletionResult>,
    ) {
        // Completion can arrive from the agent's success or error, from the request's disposal or
        // from an exception here; the flag lets only the first of these signal the subscriber, so
        // it gets at most one terminal call.
        val done = AtomicBoolean(false)
        subscriber.onSubscribe(object : Flow.Subscription {
            // Demand is ignored: the single result is pushed whatever n is requested.
            override fun request(n: Long) = Unit
            override fun cancel() {
                // A subscriber that cancels wins the flag, so any later answer is dropped without
                // onComplete.
                done.set(true)
            }
        })
        // An already cancelled request completes at once without asking the agent.
        if (request.isCancelled) {
            if (done.compareAndSet(false, true)) subscriber.onComplete()
            return
        }
        // Disposal takes the flag, so a later onSuccess or onError does nothing.
        Disposer.register(request.disposable) {
            if (done.compareAndSet(false, true)) subscriber.onComplete()
        }
        try {
            val agent = CopilotAgentProcessService.getInstance()
            val version = LSPManager.getInstance().documentVersion(request.editor.document)
            // Panel requests use the invoked trigger like cycling; every other request is
            // automatic. The position is the line and column captured when the request was
            // created.
            val command = InlineCompletionCommand(
                textDocument = InlineCompletionCommand.TextDocument(request.uri, version),
                position = Position(request.lineInfo.lineNumber, request.lineInfo.columnOffset),
                context = InlineCompletionCommand.Context(
                    if (cycling || request.completionType == CompletionType.Panel) InlineCompletionCommand.TRIGGER_INVOKED
                    else InlineCompletionCommand.TRIGGER_AUTOMATIC
                ),
                formattingOptions = InlineCompletionCommand.FormattingOptions(request.tabWidth, !request.useTabIndents),
            )
            agent.executeCommand(command)
                .onSuccess { result ->
                    if (done.compareAndSet(false, true)) {
                        // A request cancelled after sending still gets onComplete but no onNext; a
                        // null agent result is published as an empty InlineCompletionResult.
                        if (!request.isCancelled) subscriber.onNext(result ?: InlineCompletionResult())
                        subscriber.onComplete()
                    }
                }
                .onError { error ->
                    if (done.compareAndSet(false, true)) {
                        log.debug("inline completion failed: ${error.message}")
                        subscriber.onError(error)
                    }
                }
        } catch (e: Exception) {
            // Failures while building or sending the command reach onError the same way agent
            // errors do.
            if (done.compareAndSet(false, true)) subscriber.onError(e)
        }
    }

    fun sendShownTelemetryV2(uuid: String) {
        // The uuid becomes the only argument of the item's command, serialized as
        // item.command.arguments.
        notifyAgent(DidShowCompletionNotification(CompletionItem(ItemCommand(listOf(uuid)))))
    }

    fun sendAcceptedTelemetryV2(uuid: String, strategy: CopilotApplyInlayStrategy, acceptedLength: Int) {
        try {
            // A whole acceptance is reported as the workspace command didAcceptCompletionItem;
            // every other strategy sends a notification carrying acceptedLength.
            if (strategy == CopilotApplyInlayStrategy.WHOLE) {
                CopilotAgentProcessService.getInstance().executeCommand(DidAcceptCompletionItemCommand(listOf(uuid)))
            } else {
                notifyAgent(DidPartiallyAcceptCompletionNotification(CompletionItem(ItemCommand(listOf(uuid))), acceptedLength))
            }
        } catch (e: Exception) {
            // Reporting failures are logged at debug and not rethrown, so accepting a suggestion
            // goes on regardless.
            log.debug("failed to report accepted completion $uuid", e)
        }
    }

    /** Asks the agent for a next-edit suggestion at [request]'s position, naming the document version it last got. */
    fun fetchNextEditSuggestions(request: EditorRequest): CancellablePromise<NextEditSuggestionsResult> {
        // Unlike fetchInlineCompletions, errors and cancellation are left to the caller through
        // the returned promise.
        val agent = CopilotAgentProcessService.getInstance()
        val version = LSPManager.getInstance().documentVersion(request.editor.document)
        return agent.executeCommand(
            NextEditSuggestionsCommand(
                InlineCompletionCommand.TextDocument(request.uri, version),
                Position(request.lineInfo.lineNumber, request.lineInfo.columnOffset),
            )
        )
    }

    fun sendRejectedTelemetryV2(uuids: List<String>) {
        // An empty list sends nothing.
        if (uuids.isNotEmpty()) notifyAgent(DidRejectCompletionsNotification(uuids))
    }

    override fun dispose() {
    }

    /**
     * Notifications expect no answer; a failure to send is logged and swallowed.
     */
    private fun notifyAgent(notification: JsonRpcNotification) {
        try {
            CopilotAgentProcessService.getInstance().executeNotification(notification)
        } catch (e: Exception) {
            log.debug("failed to send ${notification.commandName}", e)
        }
    }

    private fun uriOf(file: VirtualFile): String =
        try {
            URI(file.fileSystem.protocol, "", file.path.replace('\\', '/').let { if (it.startsWith("/")) it else "/$it" }, null)
                .toString()
        } catch (e: Exception) {
            file.url
        }


    /**
     * ItemCommand and CompletionItem only nest the uuid list as item.command.arguments in the
     * JSON.
     */
    private class ItemCommand(@SerializedName("arguments") val arguments: List<String>)

    private class CompletionItem(@SerializedName("command") val command: ItemCommand)

    private class DidShowCompletionNotification(@SerializedName("item") val item: CompletionItem) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didShowCompletion"
    }

    private class DidPartiallyAcceptCompletionNotification(
        @SerializedName("item") val item: CompletionItem,
        @SerializedName("acceptedLength") val acceptedLength: Int,
    ) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didPartiallyAcceptCompletion"
    }

    /**
     * Rejections carry the uuids at top level, not nested like the shown and partial-accept
     * notifications.
     */
    private class DidRejectCompletionsNotification(@SerializedName("uuids") val uuids: List<String>) : JsonRpcNotification {
        override fun getCommandName(): String = "textDocument/didRejectCompletions"
    }

    private class DidAcceptCompletionItemCommand(arguments: List<String>) :
        WorkspaceExecuteCommand("github.copilot.didAcceptCompletionItem", arguments)

    companion object {
        /**
         * Lets Java callers write CopilotCompletionService.getInstance().
         */
        @JvmStatic
        fun getInstance(): CopilotCompletionService =
            ApplicationManager.getApplication().getService(CopilotCompletionService::class.java)
    }
}
