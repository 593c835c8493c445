/*
 * Removes Copilot completion inlays when IdeaVim handles a plain Escape key press. The IDE calls
 * the listener after each action has run, so IdeaVim has already processed Escape. The listener
 * acts only if IdeaVim is enabled, the action belongs to IdeaVim and the event's editor has
 * completion inlays.
 */
package com.github.cyvotia.ideaVim;

import com.github.cyvotia.actions.CopilotActionPromoter;
import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.InlayDisposeContext;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionResult;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.editor.Editor;
import com.maddyhome.idea.vim.VimPlugin;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

public class IdeaVimActionListener implements AnActionListener {
    @Override
    public void afterActionPerformed(@NotNull AnAction action, @NotNull AnActionEvent event,
            @NotNull AnActionResult result) {
        // With IdeaVim disabled, Escape never reaches this dismissal path.
        if (!VimPlugin.isEnabled()) {
            return;
        }

        if (CopilotActionPromoter.isIdeaVimAction(action) && isEscapeKeypress(event)) {
            CopilotEditorManager copilotEditorManager = CopilotEditorManager.getInstance();

            Editor editor = event.getData(CommonDataKeys.EDITOR);
            // The editor is null for actions fired outside an editor. The inlay check skips
            // disposal when nothing is shown.
            if (editor != null && copilotEditorManager.hasCompletionInlays(editor)) {
                // Escape handled by IdeaVim also dismisses the shown Copilot inlays
                copilotEditorManager.disposeInlays(editor, InlayDisposeContext.UserAction);
            }
        }
    }

    private boolean isEscapeKeypress(@NotNull final AnActionEvent event) {
        InputEvent inputEvent = event.getInputEvent();
        // A null or mouse input event fails instanceof. Shift+Escape or Ctrl+Escape gives nonzero
        // getModifiersEx, so it is rejected too.
        return (inputEvent instanceof KeyEvent &&
                inputEvent.getModifiersEx() == 0 &&
                ((KeyEvent)inputEvent).getKeyCode() == KeyEvent.VK_ESCAPE);
    }
}
