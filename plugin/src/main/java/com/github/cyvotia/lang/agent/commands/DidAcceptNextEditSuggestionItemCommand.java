/*
 * Reports an accepted next-edit suggestion by running this command id through
 * workspace/executeCommand, passing the caller's arguments unchanged.
 */
package com.github.cyvotia.lang.agent.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DidAcceptNextEditSuggestionItemCommand extends WorkspaceExecuteCommand {
    public DidAcceptNextEditSuggestionItemCommand(@NotNull List<String> arguments) {
        super("github.copilot.didAcceptNextEditSuggestionItem", arguments);
    }
}
