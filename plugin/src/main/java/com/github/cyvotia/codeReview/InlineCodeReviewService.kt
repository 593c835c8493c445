/*
 * Places review comments into editors as block inlays. openInlineReview groups comments by file
 * URI on the UI thread, opens a text editor per file and hands each group to show. show disposes
 * the editor's earlier inlays and adds one per comment. The inlays are stored in the editor's user
 * data under INLAYS, which is how a later show finds the old ones and how shownComments reads
 * comments back through each inlay's CommentRenderer.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.platform.utils.toVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.JBColor
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Shows review comments in the editors of their files: each comment is a block below the first line
 * it is about, for which the editor makes room. A new review of a file replaces the comments shown before.
 */
object InlineCodeReviewService {
    /**
     * Holds the inlays made by the last show in an editor; some may already be disposed, so
     * readers filter on isValid.
     */
    private val INLAYS = Key.create<List<Inlay<*>>>("copilot.codeReview.inlays")

    fun openInlineReview(comments: List<ReviewComment>, project: Project) {
        // Editors are opened and inlays added later on the UI thread; by then the project may be
        // disposed, hence the check.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            comments.groupBy { it.uri }.entries.forEachIndexed { index, (uri, fileComments) ->
                val file = uri.toVirtualFile() ?: return@forEachIndexed
                // index == 0 asks for focus, so only the first file's editor is focused; a file
                // that cannot be found or opened as a text editor is skipped.
                val editor = FileEditorManager.getInstance(project).openTextEditor(
                    com.intellij.openapi.fileEditor.OpenFileDescriptor(project, file), index == 0
                ) ?: return@forEachIndexed
                show(editor, fileComments)
            }
        }
    }

    /** The comments shown in [editor] now. */
    fun shownComments(editor: Editor): List<ReviewComment> =
        editor.getUserData(INLAYS).orEmpty().filter { it.isValid }.mapNotNull { (it.renderer as? CommentRenderer)?.comment }

    private fun show(editor: Editor, comments: List<ReviewComment>) {
        // Disposing the old inlays first keeps one editor from showing two reviews' comments at
        // once.
        editor.getUserData(INLAYS)?.forEach { Disposer.dispose(it) }
        val document = editor.document
        val inlays = comments.sortedBy { it.range.start.line }.mapNotNull { comment ->
            val line = comment.range.start.line.coerceIn(0, maxOf(document.lineCount - 1, 0))
            comment.getStableHash()
            // Arguments are relatesToPrecedingText true and showAbove false at the line's start
            // offset; an inlay that cannot be added comes back null and mapNotNull drops it.
            editor.inlayModel.addBlockElement(document.getLineStartOffset(line), true, false, 0, CommentRenderer(comment))
        }
        editor.putUserData(INLAYS, inlays)
    }

    /** Paints one comment: its severity and message, and the suggested code under it. */
    class CommentRenderer(val comment: ReviewComment) : EditorCustomElementRenderer {
        /**
         * First line is severity and message, then each suggestion line indented four spaces;
         * width, height and painting all derive from this list.
         */
        val lines: List<String> = listOf("${comment.severity}: ${comment.message}") +
            (comment.suggestion?.lines()?.map { "    $it" } ?: emptyList())

        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val metrics = inlay.editor.contentComponent.getFontMetrics(inlay.editor.contentComponent.font)
            // The widest line plus 8 pixels leaves 4 pixels on each side of the text, matching
            // paint's x + 4.
            return lines.maxOf { metrics.stringWidth(it) } + 8
        }

        /**
         * One editor line height per text line, e.g. a message with a two-line suggestion takes
         * three line heights.
         */
        override fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight * lines.size

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            val editor = inlay.editor
            g.color = JBColor.YELLOW.darker()
            // Width and height are reduced by one so the frame's right and bottom edges stay
            // inside the region.
            g.drawRect(targetRegion.x, targetRegion.y, targetRegion.width - 1, targetRegion.height - 1)
            g.font = editor.contentComponent.font
            g.color = JBColor.foreground()
            val ascent = g.fontMetrics.ascent
            // Each baseline is the row's top plus the font ascent, rows spaced by the editor's
            // line height as calcHeightInPixels assumes.
            lines.forEachIndexed { i, text -> g.drawString(text, targetRegion.x + 4, targetRegion.y + i * editor.lineHeight + ascent) }
        }
    }
}
