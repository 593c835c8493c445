/*
 * Forwards batches of watched-file changes to the agent process. publishChange copies the event's
 * workspace URI and changes into a private notification type. The serialized names of that type
 * set the JSON field names, and the notification goes to the agent process service.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.lsp

import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileEvent
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFilesChangeEvent
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcherChangePublisher
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName

/**
 * Sends watched-file changes to the agent as a "workspace/didChangeWatchedFiles" notification.
 */
object LspWorkspaceFileWatcherChangePublisher : WorkspaceFileWatcherChangePublisher {
    override fun publishChange(event: WatchedFilesChangeEvent) {
        CopilotAgentProcessService.getInstance().executeNotification(DidChangeWatchedFiles(event.workspaceUri, event.changes))
    }

    /**
     * Holds the same fields as WatchedFilesChangeEvent, but implements JsonRpcNotification so it
     * can be sent as a notification.
     */
    private class DidChangeWatchedFiles(
        @SerializedName("workspaceUri") val workspaceUri: String,
        @SerializedName("changes") val changes: List<WatchedFileEvent>,
    ) : JsonRpcNotification {
        override fun getCommandName(): String = "workspace/didChangeWatchedFiles"
    }
}
