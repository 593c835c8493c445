/*
 * Shows the editor's current file against a suggested updated text as either a side-by-side or a
 * unified diff, switched through a card layout and a combo box. Both viewers compare the editor's
 * file with a read-only in-memory file of the suggested text, using a context that highlights by
 * line, ignores whitespace and shows no context lines. A listener on the editor's document
 * compares each incoming edit with the side-by-side viewer's changes and, on a match, sends an
 * insertion command carrying the matched length and the total suggested length. When the editor
 * has an inline chat, this panel and the side-by-side viewer are disposed with it, and disposal
 * removes the listener.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.diff.DiffContext
import com.intellij.diff.DiffRequestFactory
import com.intellij.diff.FrameDiffTool.DiffViewer
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.diff.tools.util.base.HighlightPolicy
import com.intellij.diff.tools.util.base.IgnorePolicy
import com.intellij.diff.tools.util.base.TextDiffSettingsHolder
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.LightVirtualFile

import java.awt.CardLayout

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The editor must have a file and a project, since both are dereferenced with !! while the panel
 * is built.
 */
class DiffPanelContainer(
    val onInsertCodeBlock: (InsertCodeBlockCommand) -> Unit,
    val conversationSource: String,
    val turnId: String?,
    val editor: Editor,
    updatedDocument: UpdatedDocument,
    private val log: Logger = GitHubLogger(DiffPanelContainer::class.java),
) : JPanel(CardLayout()), Disposable {

    /**
     * Changed only through setDiffView, so it always names the card currently shown.
     */
    var currentView: DiffView = DiffView.SIDE_BY_SIDE

    /**
     * Line separators are converted here and again in the listener, so the diff's right-side
     * offsets index the same text that the listener slices.
     */
    private val diff = getFile(editor)!!.let { file ->
        LightVirtualFile("inline-suggestion-${file.name}", StringUtil.convertLineSeparators(updatedDocument.text))
    }

    /**
     * The listener casts this to SimpleDiffViewer with !!, so it must be set before the listener
     * is added at the end of init.
     */
    var sideBySideDiffViewer: DiffViewer? = null
    /** The side-by-side viewer, whose changes the apply-all button follows. */
    val diffViewer: DiffViewer?
        get() = sideBySideDiffViewer
    var unifiedDiffViewer: DiffViewer? = null
    /**
     * Sum of the right-side lengths of all changes, recomputed on every edit; for two changes of 3
     * and 5 characters it is 8.
     */
    var totalCharacters = 0

    enum class DiffView(val diffName: String) {
        SIDE_BY_SIDE("Side-by-side viewer"),
        UNIFIED("Unified viewer"),
        ;

        companion object {
            /**
             * Throws NoSuchElementException when no entry has the given name.
             */
            fun fromDiffName(diffName: String): DiffView = entries.first { it.diffName == diffName }
        }
    }

    // Reports a code block insertion when an edit matches one of the suggested changes
    private val docListener = object : DocumentListener {
        // Runs before the edit is applied, so editor.document.text still holds the old text that
        // the left-side offsets point into.
        override fun beforeDocumentChange(event: DocumentEvent) {
            val newFragment = event.newFragment.toString().trim()
            totalCharacters = 0
            val newDocumentText = StringUtil.convertLineSeparators(updatedDocument.text)
            // Keys are the part of each change that differs once shared ends are trimmed; when two
            // changes give the same key, the later one replaces the earlier.
            val diffs =
                (sideBySideDiffViewer!! as SimpleDiffViewer).diffChanges.associate { diffChange ->
                    val oldText = editor.document.text.substring(diffChange.fragment.startOffset1, diffChange.fragment.endOffset1)
                    val newText = newDocumentText.substring(diffChange.fragment.startOffset2, diffChange.fragment.endOffset2)

                    totalCharacters += newText.length

                    (trimCommonCharacters(oldText, newText).trim() to newText)
                }

            // Only an edit whose trimmed text equals a key counts; for old "foo(1)" and new
            // "foo(2)" the key is "2", so typing "2" matches and reports a length of 6.
            val foundDiff = diffs[newFragment]
            if (foundDiff != null) {
                if (turnId != null) {
                    // Sends the full new text length of the matched change together with the total
                    // over all changes.
                    val command = InsertCodeBlockCommand(
                        conversationSource,
                        turnId,
                        0,
                        foundDiff.length,
                        totalCharacters,
                        false,
                        InsertSource.DIFF.rpcValue,
                    )
                    onInsertCodeBlock(command)
                } else {
                    log.error("TurnId is null")
                }
            }
        }
    }

    init {
        border = Style.Borders.CodeBlockOuterBorderNoTop
        isOpaque = false
        diff.isWritable = false

        sideBySideDiffViewer = sideBySideDiffComponent(editor, diff)
        unifiedDiffViewer = unifiedDiffComponent(editor, diff)
        // Only the unified viewer is tied to this panel here; the side-by-side viewer is
        // registered further down, and only when an inline chat exists.
        unifiedDiffViewer?.let { Disposer.register(this, it) }

        sideBySideDiffViewer?.let {
            add(it.component, DiffView.SIDE_BY_SIDE.diffName)
        }

        unifiedDiffViewer?.let {
            add(it.component, DiffView.UNIFIED.diffName)
        }

        // Shows the side-by-side card first, matching the default of currentView and the first
        // option of the picker.
        setDiffView(DiffView.SIDE_BY_SIDE)

        sideBySideDiffViewer?.component?.let { component ->
            component.inAllChildren { c ->
                if (c is Disposable) {
                    Disposer.register(this, c)
                }
            }
        }

        // Disposing the inline chat then disposes this panel, which in turn removes the document
        // listener.
        InlineChatService.getInlineChat(editor)?.let { inlineChat ->
            Disposer.register(inlineChat, this)

            sideBySideDiffViewer?.let { diffViewer ->
                diffViewer.component.inAllChildren { c ->
                    if (c is Disposable) {
                        Disposer.register(inlineChat, c)
                    }
                }
                Disposer.register(inlineChat, sideBySideDiffViewer!!)

                val diffChanges = (diffViewer as SimpleDiffViewer).diffChanges
                // Sets the starting total before any edit; the listener recomputes it the same way
                // on each change.
                totalCharacters = diffChanges.sumOf { it.fragment.endOffset2 - it.fragment.startOffset2 }
            }
        }

        // Added last, once the side-by-side viewer exists, because the listener reads it without a
        // null check.
        editor.document.addDocumentListener(docListener)
    }

    override fun dispose() {
        editor.document.removeDocumentListener(docListener)
    }

    private fun unifiedDiffComponent(editor: Editor, fullDiffFile: LightVirtualFile): UnifiedDiffViewer {
        val context = InlineFullDiffContext(editor)
        val unifiedDiffViewer = UnifiedDiffViewer(
            context,
            DiffRequestFactory.getInstance().createFromFiles(
                editor.project!!,
                editor.virtualFile,
                fullDiffFile,
            ),
        )
        unifiedDiffViewer.init()
        unifiedDiffViewer.clean()
        return unifiedDiffViewer
    }

    private fun sideBySideDiffComponent(editor: Editor, fullDiffFile: LightVirtualFile): DiffViewer {
        val context = InlineFullDiffContext(editor)
        return SimpleDiffTool.INSTANCE.createComponent(
            context,
            DiffRequestFactory.getInstance().createFromFiles(
                editor.project!!,
                editor.virtualFile,
                fullDiffFile,
            ),
        ).also {
            it.init()
            it.clean()

            val diffViewer = it as? SimpleDiffViewer
            // The banner is hidden again after each rediff, as the viewer may rebuild its
            // components.
            diffViewer?.addListener(object : DiffViewerListener() {
                override fun onAfterRediff() {
                    it.hideWarningBanner()
                }
            })
        }
    }

    /**
     * Each call builds a new combo box whose selection switches the shown card; names map back
     * through fromDiffName.
     */
    fun getDiffPicker(): ComboBox<String> {
        val options = arrayOf(DiffView.SIDE_BY_SIDE.diffName, DiffView.UNIFIED.diffName)
        return ComboBox(options).apply {
            addActionListener {
                val selectedOption = selectedItem as String
                setDiffView(DiffView.fromDiffName(selectedOption))
            }
        }
    }

    private fun setDiffView(view: DiffView) {
        currentView = view
        (layout as CardLayout).show(this, view.diffName)
    }

    /**
     * Follows first child, then first child, then last child; an empty container or a
     * non-JComponent throws, and the error is only traced.
     */
    fun DiffViewer.hideWarningBanner() {
        try {
            val levelOne = component.components.first() as JComponent
            val levelTwo = levelOne.components.first() as JComponent
            val help = levelTwo.components.last() as JComponent
            help.isVisible = false
        } catch (e: Exception) {
            log.trace("Unable to hide warning banner", e)
        }
    }

    /**
     * Reports that it never has focus and ignores focus requests.
     */
    private class InlineFullDiffContext(val editor: Editor) : DiffContext() {

        override fun getProject(): Project {
            return editor.project!!
        }

        override fun isWindowFocused(): Boolean {
            return false
        }

        override fun isFocusedInWindow(): Boolean {
            return false
        }

        override fun requestFocusInWindow() {
        }

        init {
            val textDiffSettings = TextDiffSettingsHolder.TextDiffSettings().apply {
                setHighlightPolicy(HighlightPolicy.BY_LINE)
                setIgnorePolicy(IgnorePolicy.IGNORE_WHITESPACES)
                // With a context range of 0 and no default expansion, unchanged lines stay
                // collapsed.
                setContextRange(0)
                setExpandByDefault(false)
            }
            this.putUserData(TextDiffSettingsHolder.TextDiffSettings.KEY, textDiffSettings)
        }
    }

    companion object {
        /**
         * Trims common characters (including newlines) from the start and end of two strings.
         */
        fun trimCommonCharacters(oldText: String, newText: String): String {
            // Example: old "abcXYdef" and new "abcZdef" share "abc" and "def"; the start stops at
            // 3, the end stops at new index 3, and the result is "Z".
            var startIndex = 0
            var endIndexOld = oldText.length - 1
            var endIndexNew = newText.length - 1

            // Trim from the start
            while (startIndex <= endIndexNew && startIndex < oldText.length && oldText[startIndex] == newText[startIndex]) {
                startIndex++
            }

            // Trim from the end
            while (endIndexNew >= startIndex && endIndexOld >= startIndex && oldText[endIndexOld] == newText[endIndexNew]) {
                // Both end indexes stay at or above startIndex, so the shared prefix and suffix
                // never overlap; for old "ab" and new "aXb" the result is "X".
                endIndexOld--
                endIndexNew--
            }

            // Returns an empty string when the new text is fully shared with the old, as when it
            // is a prefix of the old text.
            return newText.substring(startIndex, endIndexNew + 1)
        }
    }
}
