// Stand-in for the IntelliJ Platform's text diff viewers: two documents compared by lines, compared again on each change of either; not the real platform.
package com.intellij.diff.tools.util.base

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.Side
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The component nests as the platform's does: root > wrapper > request panel > content panel > content, where the
 * content holds a divider and then one panel per side, each with its title on top.
 */
abstract class TextDiffViewerBase(val context: DiffContext, val request: SimpleDiffRequest) : FrameDiffTool.DiffViewer {
    protected val document1: Document = (request.contents[0] as DocumentContent).document
    protected val document2: Document = (request.contents[1] as DocumentContent).document
    private val listeners = CopyOnWriteArrayList<DiffViewerListener>()
    private val markers = ArrayList<RangeMarker>()
    private val settings get() = context.getUserData(TextDiffSettingsHolder.TextDiffSettings.KEY)

    var fragments: List<LineFragment> = emptyList()
        private set

    /** Each changed block with a marker over its lines on the left, so a block can still be found after an earlier one was replaced. */
    protected var markedFragments: List<Pair<LineFragment, RangeMarker>> = emptyList()
        private set

    protected val content = JPanel()
    override val component: JComponent = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            add(JPanel(BorderLayout()).apply {
                add(JPanel(BorderLayout()).apply { add(content, BorderLayout.CENTER) }, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
        }, BorderLayout.CENTER)
    }

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = rediff()
    }

    protected fun side(title: String?, body: JComponent): JPanel = JPanel(BorderLayout()).apply {
        add(JLabel(title ?: ""), BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
    }

    override fun init() {
        document1.addDocumentListener(documentListener)
        document2.addDocumentListener(documentListener)
        rediff()
        listeners.forEach { it.onInit() }
    }

    fun addListener(listener: DiffViewerListener) { listeners += listener }
    fun removeListener(listener: DiffViewerListener) { listeners -= listener }

    fun rediff() {
        listeners.forEach { it.onBeforeRediff() }
        val policy = settings?.getIgnorePolicy()?.comparisonPolicy ?: IgnorePolicy.DEFAULT.comparisonPolicy
        fragments = ComparisonManager.getInstance().compareLines(document1.text, document2.text, policy, EmptyProgressIndicator())
        markedFragments = fragments.map { it to document1.createRangeMarker(it.startOffset1, it.endOffset1) }
        markers += markedFragments.map { it.second }
        onRediff()
        listeners.forEach { it.onAfterRediff() }
    }

    protected open fun onRediff() {}

    /** Copies the block's text from [source] over the other side (the right side is read-only here, so only RIGHT applies). */
    protected fun replaceBlock(fragment: LineFragment, marker: RangeMarker, source: Side) {
        if (source != Side.RIGHT || !marker.isValid) return
        document1.replaceString(marker.startOffset, marker.endOffset, document2.text.substring(fragment.startOffset2, fragment.endOffset2))
    }

    override fun dispose() {
        document1.removeDocumentListener(documentListener)
        document2.removeDocumentListener(documentListener)
        markers.forEach { it.dispose() }
        listeners.forEach { it.onDispose() }
    }
}
