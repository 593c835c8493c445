/*
 * Request testing/setCompletionDocuments carrying testingCtx and a list of document strings, each
 * under its annotated JSON key, with a String reply.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class SetCompletionDocumentsCommand implements JsonRpcCommand<String> {
    @SerializedName("testingCtx")
    int testingCtx;

    /**
     * Each entry is a bare string, not a text-and-score pair as in the panel request.
     */
    @SerializedName("documents")
    List<String> documents;

    @Override
    @NotNull
    public String getCommandName() {
        return "testing/setCompletionDocuments";
    }

    @Override
    @NotNull
    public Class<String> getResponseType() {
        return String.class;
    }
}
