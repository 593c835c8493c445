// Stand-in for the IntelliJ Platform's SimpleDiffViewer: both documents side by side, the changed line blocks listed; not the real platform.
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.base.TextDiffViewerBase
import com.intellij.diff.util.Side
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.EditorFactory
import javax.swing.JComponent
import javax.swing.JSeparator
import javax.swing.BoxLayout

/** One changed block between the two sides. */
class SimpleDiffChange(val fragment: LineFragment, internal val marker: RangeMarker)

class SimpleDiffViewer(context: DiffContext, request: SimpleDiffRequest) : TextDiffViewerBase(context, request) {
    /**
     * Both sides are viewers here, so neither takes typing; the platform's sides are editable when
     * their documents are writable.
     */
    val editor1: Editor = EditorFactory.getInstance().createViewer(document1, context.getProject())
    val editor2: Editor = EditorFactory.getInstance().createViewer(document2, context.getProject())

    val diffChanges: List<SimpleDiffChange> get() = markedFragments.map { SimpleDiffChange(it.first, it.second) }

    fun replaceChange(change: SimpleDiffChange, sourceSide: Side) = replaceBlock(change.fragment, change.marker, sourceSide)

    override val preferredFocusedComponent: JComponent get() = editor2.contentComponent

    init {
        content.layout = BoxLayout(content, BoxLayout.X_AXIS)
        content.add(JSeparator(JSeparator.VERTICAL))
        content.add(side(request.contentTitles[0], editor1.component))
        content.add(side(request.contentTitles[1], editor2.component))
    }

    override fun dispose() {
        super.dispose()
        EditorFactory.getInstance().releaseEditor(editor1)
        EditorFactory.getInstance().releaseEditor(editor2)
    }
}
