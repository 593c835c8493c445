package com.github.cyvotia.ideaVim;

import com.github.cyvotia.actions.CopilotActionPromoter;
import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.InlayDisposeContext;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionResult;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.editor.Editor;
import com.maddyhome.idea.vim.VimPlugin;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

public class IdeaVimActionListener implements AnActionListener {

    @Override
    public void afterActionPerformed(@NotNull AnAction action, @NotNull AnActionEvent event, @NotNull AnActionResult result) {
        // dispose existing completion inlays when Esc is pressed in an IdeaVim action
        if (!VimPlugin.isEnabled()) {
            return;
        }
        if (CopilotActionPromoter.isIdeaVimAction(action) && isEscapeKeypress(event)) {
            CopilotEditorManager copilotEditorManager = CopilotEditorManager.getInstance();
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            // The action's data context may carry no editor, leaving nothing to clear.
            if (editor == null) {
                return;
            }
            // Disposal runs only when completion inlays exist, and is tagged as a user action.
            if (copilotEditorManager.hasCompletionInlays(editor)) {
                copilotEditorManager.disposeInlays(editor, InlayDisposeContext.UserAction);
            }
        }
    }

    private boolean isEscapeKeypress(@NotNull AnActionEvent event) {
        InputEvent inputEvent = event.getInputEvent();
        // Only a bare Escape counts: any held modifier, a null input event or a mouse-triggered
        // action yields false.
        return inputEvent instanceof KeyEvent && inputEvent.getModifiersEx() == 0 && ((KeyEvent) inputEvent).getKeyCode() == KeyEvent.VK_ESCAPE;
    }

}
