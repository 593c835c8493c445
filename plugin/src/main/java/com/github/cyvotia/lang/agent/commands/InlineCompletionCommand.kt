/*
 * Asks the agent for inline completions at a document position ("textDocument/inlineCompletion").
 */
package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Each constructor property carries the wire name under which the request params carry it.
 */
class InlineCompletionCommand(
    @SerializedName("textDocument") val textDocument: TextDocument,
    @SerializedName("position") val position: Position,
    @SerializedName("context") val context: Context,
    @SerializedName("formattingOptions") val formattingOptions: FormattingOptions,
) : JsonRpcCommand<InlineCompletionResult> {
    override fun getCommandName(): String = "textDocument/inlineCompletion"

    override fun getResponseType(): Class<InlineCompletionResult> = InlineCompletionResult::class.java

    /**
     * Names the document and the version the request refers to; NextEditSuggestionsCommand reuses
     * this type for its own requests.
     */
    data class TextDocument(
        @SerializedName("uri") val uri: String,
        @SerializedName("version") val version: Int,
    )

    data class Context(
        /** 1 = invoked (also used for cycling), 2 = automatic. */
        @SerializedName("triggerKind") val triggerKind: Int,
    )

    /**
     * The editor's indentation: tabSize columns per tab, and whether indentation is written with
     * spaces instead of tabs.
     */
    data class FormattingOptions(
        @SerializedName("tabSize") val tabSize: Int,
        @SerializedName("insertSpaces") val insertSpaces: Boolean,
    )

    /**
     * Named values for Context.triggerKind, so callers need not write the bare 1 or 2 that the
     * field holds.
     */
    companion object {
        const val TRIGGER_INVOKED = 1
        const val TRIGGER_AUTOMATIC = 2
    }
}
