package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

/** A global prompt file by name and content. */
public record GlobalPromptFile(@SerializedName("fileName") String fileName,
                               @SerializedName("content") String content) {
}
