package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Folders, relative to one workspace, that hold instruction or prompt files. */
public record WorkspaceFileLocations(@SerializedName("workspaceUri") String workspaceUri,
                                     @SerializedName("locations") List<String> locations) {
}
