/*
 * Builds an embedded preview of a code edit. The edited lines and the suggested code go into
 * read-only in-memory files. A unified viewer and a side-by-side viewer each compare them, and
 * both sit as CardLayout cards. The unified card shows first, and combo boxes from getDiffPicker
 * switch cards by display name. The container's lifetime is tied through Disposer to the editor's
 * inline chat, or to the project when there is none. Construction throws if the editor has no file
 * or no project.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.chat.message.codeblock.CodeDiff
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.diff.DiffContext
import com.intellij.diff.DiffRequestFactory
import com.intellij.diff.FrameDiffTool.DiffViewer
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.testFramework.LightVirtualFile

import java.awt.CardLayout

import javax.swing.JPanel

class DiffPanelContainer(diff: CodeDiff
) : JPanel(CardLayout()), Disposable {
    /**
     * Right side of the diff, holding the suggested code.
     */
    private val tempFile: LightVirtualFile = LightVirtualFile(
        "inline-suggestion-${
            diff.editor.getFile()!!
                .name
        }", diff.codeEdit.codeblock
    )
    /**
     * Left side of the diff. It reads the same start and end line offsets that CodeDiff.applyDiff
     * replaces, so the preview shows exactly the text Accept would overwrite.
     */
    private val originalFileAsReadonly: LightVirtualFile = LightVirtualFile(
        "original-${
            diff.editor.getFile()!!
                .name
        }", getTextInLines(
        diff.editor, diff.codeEdit.start, diff.codeEdit.end
        )
    )

    private var sideBySideDiffViewer: DiffViewer?
    private var unifiedDiffViewer: DiffViewer?

    private var currentView: DiffView = DiffView.UNIFIED

    init {

        border = Style.Borders.codeBlockOuterBorderNoTop
        isOpaque = false

        tempFile.isWritable = false
        originalFileAsReadonly.isWritable = false

        sideBySideDiffViewer = sideBySideDiffComponent(diff)
        unifiedDiffViewer = unifiedDiffComponent(diff)
        // The unified viewer is registered as a Disposer child of this container. The side-by-side
        // viewer is registered further below.
        unifiedDiffViewer?.let { Disposer.register(this, it as Disposable) }


        // Card names are the DiffView display names, which setDiffView passes to CardLayout.show.
        unifiedDiffViewer?.let { add(it.component, DiffView.UNIFIED.diffName) }
        sideBySideDiffViewer?.let { add(it.component, DiffView.SIDE_BY_SIDE.diffName) }

        setDiffView(currentView)

        sideBySideDiffViewer?.component?.apply {
            inAllChildren {
                if (it is Disposable) {
                    Disposer.register(this@DiffPanelContainer, it)
                }
            }
        }

        // The service lookup throws with the class loader in its message, so a missing service
        // fails loudly.
        with(
            ApplicationManager.getApplication().getService(InlineChatService::class.java)
                ?: throw RuntimeException(
                    "Cannot find service ${InlineChatService::class.java.name} (classloader: ${InlineChatService::class.java.classLoader}"
                )
        ) {
            // With no inline chat for this editor, the project is the parent instead.
            getInlineChat(diff.editor) ?: diff.editor.project
        }?.let { inlineChat ->
            Disposer.register(inlineChat as Disposable, this)

            // The side-by-side viewer and its disposable descendants are also registered directly
            // under the inline chat or project.
            sideBySideDiffViewer?.let { viewer ->
                viewer.component.inAllChildren {
                    if (it is Disposable) {
                        Disposer.register(inlineChat as Disposable, it)
                    }
                }
                Disposer.register(inlineChat as Disposable, viewer as Disposable)

            }
        }
    }

    /**
     * Each call builds a new combo box. Its first item is Unified, matching the initial card.
     * Choosing an item shows the card with that name.
     */
    fun getDiffPicker(): ComboBox<String> {
        val combobox = ComboBox<String>(
            arrayOf(
                DiffView.UNIFIED.diffName, DiffView.SIDE_BY_SIDE.diffName
            )
        )
        combobox.addActionListener {
            val selected = combobox.selectedItem as String
            setDiffView(DiffView.fromDiffName(selected))
        }

        return combobox
    }

    /**
     * Nothing to release here. The registered Disposer children are disposed along with this
     * container.
     */
    override fun dispose() {}

    enum class DiffView(val diffName: String) {
        UNIFIED("Unified viewer"), SIDE_BY_SIDE("Side-by-side viewer");

        companion object {
            fun fromDiffName(diffName: String): DiffView {
                // Throws NoSuchElementException for a name matching no entry's diffName.
                return entries.first { it.diffName == diffName }
            }
        }
    }

    /**
     * Context for viewers embedded in a chat panel. It reports no focus and ignores focus
     * requests. getProject throws if the editor has no project.
     */
    private class InlineFullDiffContext(val editor: Editor) : DiffContext() {
        override fun isFocusedInWindow(): Boolean {
            return false
        }

        override fun requestFocusInWindow() {

        }

        override fun getProject(): Project {
            return editor.project!!
        }

        override fun isWindowFocused(): Boolean {
            return false
        }
    }

    private fun setDiffView(view: DiffView) {
        currentView = view
        (layout as CardLayout).show(this, currentView.diffName)
    }

    private fun unifiedDiffComponent(diff: CodeDiff): UnifiedDiffViewer {
        val diffViewerContext = InlineFullDiffContext(diff.editor)

        return UnifiedDiffViewer(
            diffViewerContext, DiffRequestFactory.getInstance().createFromFiles(
                diff.editor.project!!, originalFileAsReadonly, tempFile
            )
        ).apply {
            init()
            // Because this is a UnifiedDiffViewer, Kotlin picks the more specific clean overload,
            // which hides the header panel.
            clean(this)
        }
    }

    /**
     * createComponent returns a FrameDiffTool.DiffViewer, so the later clean call resolves to the
     * side-by-side overload.
     */
    private fun sideBySideDiffComponent(diff: CodeDiff): DiffViewer {
        val tool = SimpleDiffTool.INSTANCE
        val diffViewerContext = InlineFullDiffContext(diff.editor)

        val diffComponent = tool.createComponent(
            diffViewerContext, DiffRequestFactory.getInstance().createFromFiles(
                diff.editor.project!!, originalFileAsReadonly, tempFile
            )
        )
        diffComponent.init()

        clean(diffComponent)

        return diffComponent
    }

    /**
     * Lines are zero-based. For example, startLine 2 and endLine 4 give everything from the start
     * of the third line to the end of the fifth, without its trailing line break.
     */
    private fun getTextInLines(editor: Editor, startLine: Int, endLine: Int): String {
        val startOffset = editor.document.getLineStartOffset(startLine)
        val endOffset = editor.document.getLineEndOffset(endLine)
        return editor.document.getText(
            TextRange(
                startOffset, endOffset
            )
        )
    }
}
