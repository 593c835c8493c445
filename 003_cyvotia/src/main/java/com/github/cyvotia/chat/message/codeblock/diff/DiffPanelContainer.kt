package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.ConversationService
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
import com.intellij.diff.FrameDiffTool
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
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.LightVirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class DiffPanelContainer(
    val conversationService: ConversationService,
    val turnId: String?,
    val editor: Editor,
    updatedDocument: UpdatedDocument,
    private val log: Logger = GitHubLogger(DiffPanelContainer::class.java),
) : JPanel(BorderLayout()), Disposable {

    private val diff: LightVirtualFile
    var diffViewer: FrameDiffTool.DiffViewer? = null
    var totalCharacters = 0

    private val docListener = object : DocumentListener {
        override fun beforeDocumentChange(event: DocumentEvent) {
            // Assumes the viewer built in init is a SimpleDiffViewer. Any other type, or no
            // viewer, makes this cast throw.
            val diffViewer = diffViewer as SimpleDiffViewer
            val newDocumentText = StringUtil.convertLineSeparators(updatedDocument.text)
            // Keys each change by only the text it adds, so an edit that inserts exactly that text
            // into the editor can be matched back to its change. If two changes trim to the same
            // key, associate keeps the last one.
            totalCharacters = 0
            val segmentsToReplace = diffViewer.diffChanges.associate {
                // Offsets ending in 1 index the editor's document, and offsets ending in 2 index
                // the suggested text.
                val oldText = editor.document.text.substring(it.fragment.startOffset1, it.fragment.endOffset1)
                val newText = newDocumentText.substring(it.fragment.startOffset2, it.fragment.endOffset2)
                totalCharacters += newText.length
                // For example, old "val a = 1" and new "val a = 2" share the prefix "val a = ", so
                // the key is "2".
                trimCommonCharacters(oldText, newText).trim() to newText
            }

            // Trimmed like the keys, so whitespace around the inserted text doesn't prevent a
            // match.
            val trimmedNewFragment = event.newFragment.toString().trim()
            val found = segmentsToReplace[trimmedNewFragment]
            if (found != null) {
                // A non-null result returns early. A null turnId or a null result falls through to
                // the log below.
                turnId?.apply {
                    conversationService.insertCodeBlock(
                        InsertCodeBlockCommand(
                            conversationService.sessionController.session.source.rpcValue,
                            this,
                            0,
                            found.length,
                            totalCharacters,
                            false,
                            InsertSource.DIFF.rpcValue,
                        ),
                    )?.let { return }
                }
                // Also reached when insertCodeBlock returns null, not only when turnId is null.
                log.error("TurnId is null")
            }
        }
    }

    init {
        // The editor must be backed by a file. Its name becomes part of the suggested file's name.
        val currentFile = editor.getFile()!!
        diff = LightVirtualFile(
            "inline-suggestion-${currentFile.name}",
            StringUtil.convertLineSeparators(updatedDocument.text),
        )

        border = Style.Borders.codeBlockOuterBorderNoTop
        isOpaque = false
        // Keeps the suggestion side of the diff from being edited.
        diff.isWritable = false

        diffViewer = sideBySideDiffComponent(editor, diff)
        diffViewer?.let {
            add(diffViewer!!.component, BorderLayout.CENTER)
        }

        // Dispose all child components
        diffViewer?.component?.inAllChildren {
            if (it is Disposable) Disposer.register(this, it)
        }

        // We dispose this whole panel, so it gets disposed whenever the inline chat panel associated with this panel gets disposed
        InlineChatService.getInlineChat(editor)?.also { inlineChat ->
            Disposer.register(inlineChat, this)
            // The viewer and its children are also tied to the inline chat, so they are disposed
            // when it is.
            diffViewer?.also { viewer ->
                viewer.component.inAllChildren {
                    if (it is Disposable) Disposer.register(inlineChat, it)
                }
                Disposer.register(inlineChat, viewer as Disposable)
                // Starts as the length of all suggested text. For example, side-2 ranges [10,25)
                // and [40,42) give 15 + 2 = 17.
                this@DiffPanelContainer.totalCharacters = (viewer as SimpleDiffViewer).diffChanges.sumOf {
                    it.fragment.endOffset2 - it.fragment.startOffset2
                }
            }
        }

        // Removed again in dispose.
        editor.getDocument().addDocumentListener(docListener)
    }

    override fun dispose() {
        editor.getDocument().removeDocumentListener(docListener)
    }

    private fun sideBySideDiffComponent(editor: Editor, fullDiffFile: LightVirtualFile): FrameDiffTool.DiffViewer {
        // The viewer is built from a request comparing the editor's file with the suggested file.
        val context = InlineFullDiffContext(editor)

        val diffComponent = SimpleDiffTool.INSTANCE.createComponent(
            context,
            DiffRequestFactory.getInstance().createFromFiles(editor.project!!, editor.virtualFile, fullDiffFile),
        ).also { diffViewer ->
            diffViewer.init()
            diffViewer.clean()

            (diffViewer as? SimpleDiffViewer)?.addListener(object : DiffViewerListener() {
                // Runs after every rediff, so the banner stays hidden when the diff is recomputed.
                override fun onAfterRediff() {
                    diffViewer.hideWarningBanner()
                }
            })
        }

        return diffComponent
    }

    /**
     * Hides the warning banner above the diff view if there is one.
     */
    fun FrameDiffTool.DiffViewer.hideWarningBanner() {
        // The banner is taken to be the last child of the first child of the viewer's first child.
        // If that path doesn't exist, nothing is hidden and the failure is only traced.

        try {
            val wrapper = this.component.components.first() as JComponent
            val borderContainer = wrapper.components.first() as JComponent
            val warningBanner = borderContainer.components.last() as JComponent
            warningBanner.isVisible = false
        } catch (e: Exception) {
            log.trace("Unable to hide warning banner", e)
        }
    }

    companion object {

        /***
         * Returns what is left of the new text after removing the prefix and suffix
         * it shares with the old text.
         *
         * @param oldText The text to compare against.
         * @param newText The new text to be trimmed.
         * @return The trimmed new text.
         */
        fun trimCommonCharacters(oldText: String, newText: String): String {
            var start = 0
            var endOld = oldText.length - 1
            var endNew = newText.length - 1

            // Find the first character in the new text that differs from the old text (starting from the beginning)
            while (start <= endNew && start < oldText.length && oldText[start] == newText[start]) {
                start++
            }

            // Find the first character from the end in the new text that differs from the old text (starting from the end)
            while (endNew >= start && endOld >= start && oldText[endOld] == newText[endNew]) {
                endOld--
                endNew--
            }

            // Return the trimmed new text
            return newText.substring(start, endNew + 1)
        }
    }

    /**
     * Context used for the full, side-by-side diff view.
     * Highlights by line, ignores whitespace, shows no context lines and never reports focus.
     */
    private class InlineFullDiffContext(val editor: Editor) : DiffContext() {

        init {
            val settings = TextDiffSettingsHolder.TextDiffSettings().also {
                it.highlightPolicy = HighlightPolicy.BY_LINE
                it.ignorePolicy = IgnorePolicy.IGNORE_WHITESPACES
                it.contextRange = 0
                it.isExpandByDefault = false
            }

            putUserData(TextDiffSettingsHolder.TextDiffSettings.KEY, settings)
        }

        override fun getProject(): Project {
            return editor.project!!
        }

        override fun isWindowFocused() = false
        override fun requestFocusInWindow() {
            // Intentionally a no-op
        }

        override fun isFocusedInWindow(): Boolean {
            return false
        }
    }
}
