/*
 * The renderer of a completion inlay: the grey suggestion text drawn in the editor.
 */
package com.github.cyvotia.editor;

import com.intellij.openapi.editor.EditorCustomElementRenderer;

public interface CopilotInlayRenderer extends EditorCustomElementRenderer {
}
