// Stand-in for the IntelliJ Platform's UnifiedDiffViewer: one text with the removed lines ("-") above the added ones ("+"); not the real platform.
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.base.TextDiffViewerBase
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.Side
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.RangeMarker
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator

/** One changed block between the two sides. */
class UnifiedDiffChange(val fragment: LineFragment, internal val marker: RangeMarker)

class UnifiedDiffViewer(context: DiffContext, request: SimpleDiffRequest) : TextDiffViewerBase(context, request) {
    private val unified = EditorFactory.getInstance().createDocument("")
    val editor = EditorFactory.getInstance().createViewer(unified, context.getProject())

    override val preferredFocusedComponent: JComponent get() = editor.contentComponent

    /**
     * Never null here, while the platform gives null while its changes are not computed.
     */
    val diffChanges: List<UnifiedDiffChange>? get() = markedFragments.map { UnifiedDiffChange(it.first, it.second) }

    fun replaceChange(change: UnifiedDiffChange, sourceSide: Side) = replaceBlock(change.fragment, change.marker, sourceSide)

    init {
        content.layout = BoxLayout(content, BoxLayout.X_AXIS)
        content.add(JSeparator(JSeparator.VERTICAL))
        content.add(side(request.contentTitles[1], editor.component))
        content.add(side(null, JPanel()).apply { isVisible = false })
    }

    /**
     * Lines get text prefixes instead of the platform's highlighting: "  " kept, "- " removed, "+
     * " added; left "a\nb" and right "a\nc" give "  a\n- b\n+ c\n".
     */
    override fun onRediff() {
        val old = document1.text.lines()
        val new = document2.text.lines()
        val out = StringBuilder()
        var line = 0
        for (f in fragments) {
            while (line < f.startLine1) out.append("  ").append(old[line++]).append('\n')
            for (i in f.startLine1 until f.endLine1) out.append("- ").append(old[i]).append('\n')
            for (i in f.startLine2 until f.endLine2) out.append("+ ").append(new[i]).append('\n')
            line = f.endLine1
        }
        while (line < old.size) out.append("  ").append(old[line++]).append('\n')
        unified.setReadOnly(false)
        unified.setText(out)
        unified.setReadOnly(true)
    }

    override fun dispose() {
        super.dispose()
        EditorFactory.getInstance().releaseEditor(editor)
    }
}
