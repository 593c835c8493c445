package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * The folders added to and removed from the workspace.
 */
@Value
public class WorkspaceFoldersChangeEvent {
    @SerializedName("added")
    @NotNull List<WorkspaceFolder> added;

    @SerializedName("removed")
    @NotNull List<WorkspaceFolder> removed;
}
