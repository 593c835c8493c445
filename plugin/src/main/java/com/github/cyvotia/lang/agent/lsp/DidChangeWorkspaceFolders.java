/*
 * Wraps one WorkspaceFoldersChangeEvent under the "event" member; getCommandName gives the method,
 * and isEmpty tells whether the change adds or removes anything.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * LSP notification workspace/didChangeWorkspaceFolders.
 */
@Value
public class DidChangeWorkspaceFolders implements JsonRpcNotification {
    @SerializedName("event")
    @NotNull WorkspaceFoldersChangeEvent event;

    @Override
    public @NotNull String getCommandName() {
        return "workspace/didChangeWorkspaceFolders";
    }

    /**
     * True when both lists are empty, so sending the notification would change nothing.
     */
    public boolean isEmpty() {
        return event.getAdded().isEmpty() && event.getRemoved().isEmpty();
    }
}
