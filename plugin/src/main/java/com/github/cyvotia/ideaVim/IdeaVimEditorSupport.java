/*
 * Decides whether completions may run in an editor, allowing them only when IdeaVim's current mode
 * permits typing.
 */
package com.github.cyvotia.ideaVim;

import com.github.cyvotia.editor.CopilotEditorSupport;
import com.intellij.openapi.editor.Editor;
import com.maddyhome.idea.vim.VimPlugin;
import com.maddyhome.idea.vim.helper.CommandStateHelper;

import org.jetbrains.annotations.NotNull;

public class IdeaVimEditorSupport implements CopilotEditorSupport {
    @Override
    public boolean isCompletionsEnabled(@NotNull Editor editor) {
        // With IdeaVim disabled, completions are always allowed; otherwise they are allowed only
        // while this editor is in insert mode.
        return !VimPlugin.isEnabled() || CommandStateHelper.inInsertMode(editor);
    }
}
