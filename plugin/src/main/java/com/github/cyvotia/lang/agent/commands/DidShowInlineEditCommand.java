/*
 * Builds a didShowInlineEdit notification whose payload places the suggestion id under item, then
 * command, then arguments.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Notify the agent that an inline edit was shown to the user.
 */
public class DidShowInlineEditCommand implements JsonRpcNotification {
    @SerializedName("item")
    Item item;

    /**
     * The uuid becomes the only argument, giving {"item":{"command":{"arguments":[uuid]}}};
     * List.of throws if uuid is null.
     */
    public DidShowInlineEditCommand(@NotNull String uuid) {
        item = new Item(new Command(List.of(uuid)));
    }

    @Override
    public @NotNull String getCommandName() {
        return "textDocument/didShowInlineEdit";
    }

    public record Item(@SerializedName("command") Command command) {
    }

    public record Command(@SerializedName("arguments") List<String> arguments) {
    }
}
