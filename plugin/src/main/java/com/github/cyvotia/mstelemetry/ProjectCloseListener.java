package com.github.cyvotia.mstelemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for project lifecycle events to manage session IDs in a memory-safe
 * manner.
 * 
 * This listener automatically removes session IDs when projects are closed,
 * ensuring
 * that the SessionIdUtils map doesn't grow indefinitely as projects are opened
 * and
 * closed during the IDE session.
 */
public final class ProjectCloseListener implements ProjectManagerListener {
    private static final Logger LOGGER = Logger.getInstance(ProjectCloseListener.class);

    /**
     * Called when a project is being closed.
     * 
     * @param project the project that is being closed
     */
    @Override
    public void projectClosed(@NotNull final Project project) {
        // Reopening the project later gives it a new session ID.
        LOGGER.info("Cleaning up session ID for closed project: " + project.getName());
        // Drops the map's reference to the closed Project instance.
        SessionIdUtils.removeProject(project);
    }
}
