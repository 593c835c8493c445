package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.lsp.InitializeResult;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of the initialize handshake of one agent process.
 */
public record InitializationStatus(@NotNull InitializeResult initializeResult, @NotNull String editorInfoResult) {
}
