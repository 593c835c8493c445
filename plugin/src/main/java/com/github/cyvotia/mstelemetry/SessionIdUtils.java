package com.github.cyvotia.mstelemetry;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * SessionIdUtils is a utility class for obtaining and managing the session id.
 */
public final class SessionIdUtils {
    /**
     * Created once when the class loads and shared by every project in this process.
     */
    private static final String APP_SESSION_ID = UUID.randomUUID().toString();
    /**
     * Keys are Project instances. An entry lives until removeProject is called for it.
     */
    private static final Map<Project, String> PROJECT_SESSION_ID_MAP = new ConcurrentHashMap<>();

    private SessionIdUtils() {
        // Prevent instantiation
    }

    /**
     * Get the session ID associated with the given project.
     * 
     * @param project The project to get the session ID for.
     * @return The session ID.
     */
    public static String getProjectSessionId(@NotNull Project project) {
        // computeIfAbsent is atomic here, so concurrent first calls for one project get the same
        // ID.
        return PROJECT_SESSION_ID_MAP.computeIfAbsent(project, p -> UUID.randomUUID().toString());
    }

    /**
     * Get the session ID for the current plugin.
     * 
     * @return The session ID.
     */
    public static String getAppSessionId() {
        return APP_SESSION_ID;
    }

    /**
     * Remove the session ID associated with the given project.
     * 
     * This should be called when a project is closed to prevent memory leaks.
     * The ConcurrentHashMap with Project keys could grow indefinitely if projects
     * are opened and closed during a session without removing their entries.
     * 
     * @param project The project to remove from the session ID map.
     */
    public static void removeProject(@NotNull Project project) {
        // Does nothing for a project that has no entry.
        PROJECT_SESSION_ID_MAP.remove(project);
    }
}
