/*
 * Turns IntelliJ projects and modules into LSP workspace folders and wraps them in
 * DidChangeWorkspaceFolders notifications. The public entry points collect folders through the
 * asWorkspaceFolders overloads, which skip disposed projects and modules before any directory is
 * looked up. The folder list then goes to a private builder that fills one side of the change
 * event and leaves the other side empty. A project maps to at most one folder, its guessed base
 * directory, while a module maps to one folder per content root.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class AgentWorkspaceFolders {
    public static DidChangeWorkspaceFolders projectAddedNotification(Project project) {
        return folderAddedNotification(asWorkspaceFolders(project));
    }

    public static DidChangeWorkspaceFolders projectRemovedNotification(Project project) {
        return folderRemovedNotification(asWorkspaceFolders(project));
    }

    public static DidChangeWorkspaceFolders moduleAddedNotification(Module module) {
        return folderAddedNotification(asWorkspaceFolders(module));
    }

    public static DidChangeWorkspaceFolders moduleRemovedNotification(Module module) {
        return folderRemovedNotification(asWorkspaceFolders(module));
    }

    /**
     * Empty varargs give an empty list. A project whose directory cannot be guessed yields null,
     * which the nonNull filter drops instead of adding a null entry.
     */
    public static List<WorkspaceFolder> asWorkspaceFolders(Project... projects) {
        return Arrays.stream(projects)
                .filter(Predicate.not(Project::isDisposed))
                .map(AgentWorkspaceFolders::asWorkspaceFolder)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * flatMap merges the per-module streams, so a module with two content roots adds two folders
     * and a module with none adds nothing.
     */
    public static List<WorkspaceFolder> asWorkspaceFolders(Module... modules) {
        return Arrays.stream(modules)
                .filter(Predicate.not(Module::isDisposed))
                .flatMap(AgentWorkspaceFolders::asWorkspaceFolder)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The folders go in the event's second argument and the first is empty;
     * folderAddedNotification below uses the opposite placement.
     */
    private static DidChangeWorkspaceFolders folderRemovedNotification(List<WorkspaceFolder> workspaceFolders) {
        return new DidChangeWorkspaceFolders(new WorkspaceFoldersChangeEvent(Collections.emptyList(), workspaceFolders));
    }

    private static DidChangeWorkspaceFolders folderAddedNotification(List<WorkspaceFolder> workspaceFolders) {
        return new DidChangeWorkspaceFolders(new WorkspaceFoldersChangeEvent(workspaceFolders, Collections.emptyList()));
    }

    @Nullable
    public static WorkspaceFolder asWorkspaceFolder(Project project) {
        VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
        if (projectDir != null) {
            return asWorkspaceFolder(projectDir);
        }
        return null;
    }

    /**
     * Returns a stream rather than a list so that asWorkspaceFolders can flatMap it directly.
     */
    private static Stream<WorkspaceFolder> asWorkspaceFolder(Module module) {
        VirtualFile[] vf = ModuleRootManager.getInstance(module).getContentRoots();
        return Arrays.stream(vf).map(AgentWorkspaceFolders::asWorkspaceFolder);
    }

    private static WorkspaceFolder asWorkspaceFolder(VirtualFile virtualFile) {
        return new WorkspaceFolder(VirtualFileUri.from(virtualFile));
    }

    private AgentWorkspaceFolders() {
    }
}
