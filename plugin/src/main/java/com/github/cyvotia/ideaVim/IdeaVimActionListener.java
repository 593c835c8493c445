/*
 * Hides a showing inline completion suggestion after an IdeaVim action runs on a bare Escape key
 * press. afterActionPerformed checks that IdeaVim is enabled, that the action's class is in
 * IdeaVim's package and that isEscapeKeypress holds, then asks the event's editor for its
 * completion handler; each call stands alone with no shared state.
 */
package com.github.cyvotia.ideaVim;

import com.intellij.codeInsight.inline.completion.InlineCompletion;
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType;
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler;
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
        // Matching on the package prefix covers every IdeaVim action, so Escape handled by actions
        // from other packages is ignored.
        if (action.getClass().getName().startsWith("com.maddyhome.idea.vim.") && isEscapeKeypress(event)) {
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            if (editor == null) {
                return;
            }
            // Disposal runs only when completion inlays exist, and is tagged as a user action.
            // The suggestion is the editor's inline completion session.
            InlineCompletionHandler handler = InlineCompletion.getHandlerOrNull(editor);
            if (handler != null && handler.isShowing()) {
                handler.hide(InlineCompletionEventType.FinishType.ESCAPE_PRESSED);
            }
        }
    }

    private boolean isEscapeKeypress(@NotNull AnActionEvent event) {
        InputEvent inputEvent = event.getInputEvent();
        // A null or non-key input event fails instanceof, and any held modifier such as Shift
        // makes getModifiersEx nonzero, so Shift+Esc does not count.
        return inputEvent instanceof KeyEvent && inputEvent.getModifiersEx() == 0 && ((KeyEvent) inputEvent).getKeyCode() == KeyEvent.VK_ESCAPE;
    }

}
