package com.github.cyvotia.chat.contentExclusion;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.jetbrains.annotations.NotNull;

/**
 * A project as content exclusion sees it: its open files, a listener for files being opened and
 * closed, and a way to run code once the project has finished opening.
 */
public interface Project {
    @NotNull List<EditorFile> getAllOpenFiles();

    void addFileListener(@NotNull FileListener listener);

    void runWhenInitialized(@NotNull Function0<Unit> action);
}
