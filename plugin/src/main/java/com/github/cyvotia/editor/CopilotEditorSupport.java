/*
 * Extension point for plugins that decide whether completions may show in an editor (for example
 * only in insert mode of a vim emulation). Completions are supported when every extension agrees.
 */
package com.github.cyvotia.editor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

public interface CopilotEditorSupport {
    ExtensionPointName<CopilotEditorSupport> EP = ExtensionPointName.create("com.github.cyvotia.editorSupport");

    boolean isCompletionsEnabled(@NotNull Editor editor);

    static boolean isEditorCompletionsSupported(@NotNull Editor editor) {
        for (CopilotEditorSupport support : EP.getExtensionList()) {
            if (!support.isCompletionsEnabled(editor)) {
                return false;
            }
        }
        return true;
    }
}
