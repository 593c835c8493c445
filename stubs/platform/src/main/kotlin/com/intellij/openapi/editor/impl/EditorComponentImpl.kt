package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's EditorComponentImpl: a plain Swing text area of the host editor, not the real platform.
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Shape
import javax.swing.JTextArea
import javax.swing.plaf.basic.BasicTextAreaUI
import javax.swing.text.Element
import javax.swing.text.PlainView
import javax.swing.text.Position
import javax.swing.text.View

open class EditorComponentImpl internal constructor(val editor: EditorImpl) : JTextArea(), com.intellij.openapi.actionSystem.DataProvider {
    /** Keys bound in the keymap (Tab, Esc, Enter, the inline completion keys, plugin shortcuts) run their actions first. */
    override fun processKeyBinding(ks: javax.swing.KeyStroke, e: java.awt.event.KeyEvent, condition: Int, pressed: Boolean): Boolean {
        if (condition == WHEN_FOCUSED && pressed && !e.isConsumed &&
            com.intellij.openapi.editor.actionSystem.HostEditorActions.dispatchKey(editor, ks, e)) {
            e.consume()
            return true
        }
        return super.processKeyBinding(ks, e, condition, pressed)
    }

    /** With IdeaVim on, an editor in normal mode takes no typed text: `i` enters insert mode. */
    override fun processKeyEvent(e: java.awt.event.KeyEvent) {
        if (e.id == java.awt.event.KeyEvent.KEY_TYPED && com.maddyhome.idea.vim.VimPlugin.isEnabled() &&
            !com.maddyhome.idea.vim.helper.CommandStateHelper.inInsertMode(editor)) {
            if (e.keyChar == 'i') com.maddyhome.idea.vim.helper.CommandStateHelper.setInsertMode(editor, true)
            e.consume()
            return
        }
        super.processKeyEvent(e)
    }

    override fun getData(dataId: String): Any? = when (dataId) {
        com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.name, com.intellij.openapi.actionSystem.CommonDataKeys.HOST_EDITOR.name,
        com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.name -> editor
        com.intellij.openapi.actionSystem.CommonDataKeys.CARET.name -> editor.caretModel.primaryCaret
        com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.name -> editor.project
        com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
        com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> editor.virtualFile?.let { arrayOf(it) }
        else -> null
    }

    // The text area paints its background here, under the highlighters' (its own painting would cover them).
    init { isOpaque = false }

    override fun paintComponent(g: Graphics) {
        g.color = background
        g.fillRect(0, 0, width, height)
        editor.paintBackgroundHighlighters(g as Graphics2D)
        super.paintComponent(g)
        editor.paintInlays(g)
    }

    /** Lines without soft wraps are laid out by [BlockInlayView]. */
    override fun updateUI() {
        setUI(object : BasicTextAreaUI() {
            override fun create(elem: Element): View = if (lineWrap) super.create(elem) else BlockInlayView(elem)
        })
    }

    /**
     * The lines of the text with room above and below each for its block inlays, as the platform's editor leaves it:
     * positions (caret, selection, highlighters, gutter, mouse) and painting are moved down by the inlays before a line.
     */
    private class BlockInlayView(elem: Element) : PlainView(elem) {
        private var unshifted = false
        private fun space(line: Int): Int = if (unshifted) 0 else (container as? EditorComponentImpl)?.editor?.inlayModel?.blockSpaceBefore(line) ?: 0
        private fun fontHeight(): Int { updateMetrics(); return metrics.height }

        override fun getPreferredSpan(axis: Int): Float = super.getPreferredSpan(axis) + if (axis == Y_AXIS) space(Int.MAX_VALUE) else 0

        override fun modelToView(pos: Int, a: Shape, b: Position.Bias?): Shape =
            super.modelToView(pos, a, b).bounds.also { it.y += space(element.getElementIndex(pos)) }

        override fun viewToModel(fx: Float, fy: Float, a: Shape, bias: Array<Position.Bias>): Int {
            val top = a.bounds.y
            val fh = fontHeight()
            var line = 0
            while (line < element.elementCount - 1 && top + (line + 1) * fh + space(line + 1) <= fy) line++
            val inLine = (fy - top - line * fh - space(line)).coerceIn(0f, fh - 1f)
            return super.viewToModel(fx, top + line * fh + inLine, a, bias)
        }

        override fun damageLineRange(line0: Int, line1: Int, a: Shape?, host: java.awt.Component) {
            if (space(Int.MAX_VALUE) == 0) super.damageLineRange(line0, line1, a, host) else host.repaint()
        }

        /** Paints each run of lines that the same inlay height precedes, moved down by that height. */
        override fun paint(g: Graphics, a: Shape) {
            val fh = fontHeight()
            val alloc = a.bounds
            var start = 0
            while (start < element.elementCount) {
                val shift = space(start)
                var end = start + 1
                while (end < element.elementCount && space(end) == shift) end++
                val g2 = g.create()
                try {
                    g2.translate(0, shift)
                    g2.clipRect(alloc.x, alloc.y + start * fh, alloc.width, (end - start) * fh)
                    unshifted = true
                    super.paint(g2, a)
                } finally {
                    unshifted = false
                    g2.dispose()
                }
                start = end
            }
        }
    }
}
