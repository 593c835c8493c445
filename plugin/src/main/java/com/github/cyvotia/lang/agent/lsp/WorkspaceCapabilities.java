/*
 * Single flag stating whether the client supports workspace folders.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

@Value
public class WorkspaceCapabilities {
    @SerializedName("workspaceFolders")
    boolean workspaceFolders;
}
