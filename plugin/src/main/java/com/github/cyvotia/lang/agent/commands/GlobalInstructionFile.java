package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

/** A global instruction file by name and content. */
public record GlobalInstructionFile(@SerializedName("fileName") String fileName,
                                    @SerializedName("content") String content) {
}
