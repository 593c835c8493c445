/*
 * Told when completion inlays have been put into an editor for a request, with the inlays just
 * inserted (the first one places anything shown beside them).
 */
package com.github.cyvotia.editor;

import com.github.cyvotia.request.EditorRequest;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CopilotInlayListener {
    void inlaysUpdated(@NotNull EditorRequest request,
                       @NotNull InlayDisposeContext context,
                       @NotNull Editor editor,
                       @NotNull List<Inlay<CopilotInlayRenderer>> insertedInlays);
}
