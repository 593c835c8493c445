/*
 * Pairs a folder URI with its display name; the one-argument constructor derives the name through
 * lastSegment.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * An LSP workspace folder: its URI and a name (the last path segment unless given).
 */
@Value
public class WorkspaceFolder {
    @SerializedName("uri")
    @NotNull VirtualFileUri uri;

    @SerializedName("name")
    @NotNull String name;

    public WorkspaceFolder(@NotNull VirtualFileUri uri, @NotNull String name) {
        this.uri = uri;
        this.name = name;
    }

    public WorkspaceFolder(@NotNull VirtualFileUri uri) {
        this(uri, lastSegment(uri.getUri()));
    }

    private static String lastSegment(String uri) {
        String trimmed = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
