/*
 * Request testing/setPanelCompletionDocuments carrying testingCtx and an optional list of
 * documents, each a text paired with a numeric score. Lombok's @Value makes both the request and
 * the nested entry immutable, with generated getters and constructors.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class SetPanelCompletionDocumentsCommand implements JsonRpcCommand<String> {
    @SerializedName("testingCtx")
    int testingCtx;

    @SerializedName("documents")
    @Nullable List<PanelCompletionDocument> documents;

    @Override
    @NotNull
    public String getCommandName() {
        return "testing/setPanelCompletionDocuments";
    }

    @Override
    @NotNull
    public Class<String> getResponseType() {
        return String.class;
    }

    /**
     * Static nested, so entries can be built without an enclosing request instance.
     */
    @Value
    public static class PanelCompletionDocument {
        @SerializedName("text")
        @NotNull String text;

        @SerializedName("score")
        double score;
    }
}
