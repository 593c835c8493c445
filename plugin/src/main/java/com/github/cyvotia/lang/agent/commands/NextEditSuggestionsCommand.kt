package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks the agent for an edit elsewhere in the document that follows from the edit at [position]. */
class NextEditSuggestionsCommand(
    @SerializedName("textDocument") val textDocument: InlineCompletionCommand.TextDocument,
    @SerializedName("position") val position: Position,
) : JsonRpcCommand<NextEditSuggestionsResult> {
    override fun getCommandName(): String = "textDocument/copilotInlineEdit"

    override fun getResponseType(): Class<NextEditSuggestionsResult> = NextEditSuggestionsResult::class.java
}
