/*
 * Builds the Swing pieces that show tool-call content: a titled section, a wrapped plain text
 * area, a rounded plain text block and a rounded code block with IDE syntax highlighting. For long
 * strings, the text area and the code block show only the first CHUNK_SIZE characters at once.
 * loadInChunks then queues the rest on the EDT one chunk at a time, and each run schedules the
 * next. safeBoundary keeps every chunk edge from splitting a surrogate pair. The rounded blocks
 * paint their own background and limit their preferred height to a number of visible lines. The
 * code block registers itself as a Disposable, and disposing it clears its editor field, which
 * stops any loading still pending.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.agent.message.contentRender.EditorUtils
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

internal object ToolContentComponents {

    /**
     * Number of characters in the first piece shown at once and in each later appended chunk.
     */
    private const val CHUNK_SIZE = 8_000

    /**
     * These are getters, so Style.Dimensions is read again on every access and nothing is cached
     * here.
     */
    private val PADDING_SMALL get() = Style.Dimensions.PADDING_SMALL
    private val PADDING_MEDIUM get() = Style.Dimensions.PADDING_MEDIUM
    private val PADDING_LARGE get() = Style.Dimensions.PADDING_LARGE

    internal val CORNER_RADIUS get() = Style.Dimensions.CORNER_RADIUS_MEDIUM

    internal val LINE_HEIGHT get() = Style.Dimensions.LINE_HEIGHT_CODE

    internal val SCROLLBAR_HEIGHT get() = Style.Dimensions.SCROLLBAR_HEIGHT

    /**
     * Places the title label above the content, with a small bottom gap under the label, in a
     * transparent left-aligned panel.
     */
    fun createTitledSection(title: String, content: JPanel): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }

        val titleLabel = JLabel(title).apply {
            foreground = Style.Colors.SECONDARY_TEXT
            border = BorderFactory.createEmptyBorder(0, 0, PADDING_SMALL, 0)
        }

        panel.add(titleLabel, BorderLayout.NORTH)
        panel.add(content, BorderLayout.CENTER)
        return panel
    }

    /**
     * Returns [index] adjusted so it does not split a surrogate pair.
     */
    private fun safeBoundary(text: String, index: Int): Int =
        if (index > 0 && index < text.length && text[index - 1].isHighSurrogate()) index - 1 else index

    /**
     * Appends content in chunks via [SwingUtilities.invokeLater] on the EDT so the UI remains
     * responsive for very large strings. [appendChunk] is called for each chunk
     * and should append to the target view; [isAlive] guards against use-after-dispose.
     */
    internal fun loadInChunks(
        fullText: String,
        startOffset: Int,
        isAlive: () -> Boolean,
        appendChunk: (String) -> Unit,
    ) {
        // Nothing is queued when the first piece already held the whole text, for example when
        // content is shorter than CHUNK_SIZE or empty.
        if (startOffset >= fullText.length) return
        // Only the EDT runnables below read and advance this, and each runnable is queued only
        // after the previous one has finished, so chunks are appended in order.
        var loaded = startOffset
        // This is not stack recursion, because each call only queues a runnable and returns before
        // that runnable runs.
        fun scheduleNext() {
            SwingUtilities.invokeLater {
                // When the target is no longer alive, the rest of the text is dropped and no
                // further runnable is queued.
                if (!isAlive()) return@invokeLater
                // For example, with a length of 20,000 and loaded at 8,000, end is 16,000. If the
                // character at 15,999 is a high surrogate, end moves back to 15,999 and the next
                // chunk starts with that character. The next end is capped at 20,000.
                val end = safeBoundary(fullText, (loaded + CHUNK_SIZE).coerceAtMost(fullText.length))
                appendChunk(fullText.substring(loaded, end))
                loaded = end
                if (loaded < fullText.length) scheduleNext()
            }
        }
        scheduleNext()
    }

    fun createTextArea(content: String): JTextArea {
        // A 5,000-character content gives firstEnd 5,000, and loadInChunks then returns at once.
        // Empty content gives 0.
        val firstEnd = safeBoundary(content, content.length.coerceAtMost(CHUNK_SIZE))
        val textArea = JTextArea(content.substring(0, firstEnd)).apply {
            isEditable = false
            isOpaque = false
            foreground = Style.Colors.SECONDARY_TEXT
            font = JLabel().font
            lineWrap = true
            wrapStyleWord = true
            border = BorderFactory.createEmptyBorder(PADDING_SMALL, 0, 0, 0)
        }

        // Chunks are appended only while the text area reports isDisplayable, and the first false
        // check ends the loading.
        loadInChunks(content, firstEnd, { textArea.isDisplayable }) { chunk ->
            textArea.append(chunk)
        }

        return textArea
    }

    /**
     * Creates a rounded rectangle text block for MCP content display.
     * Features:
     * - Rounded corners
     * - Editor font
     * - Scrollable with max 5 lines visibility by default
     */
    fun createRoundedTextBlock(
        content: String,
        maxVisibleLines: Int = 5,
        textColor: Color = Style.Colors.ToolCall.mcpContentText,
        backgroundColor: Color = Style.Colors.ToolCall.mcpContentBackground
    ): JPanel {
        // This factor affects only the height calculation below. The JTextArea's own line spacing
        // stays unchanged.
        val lineHeightFactor = 1.5  // Line spacing multiplier for readability

        return object : JPanel(BorderLayout()) {
            /**
             * This scaled padding is added once to both the maximum height and the minimum height.
             */
            private val padding = JBUI.scale(16)
            private val textArea: JTextArea
            private val scrollPane: JBScrollPane
            private val baseLineHeight: Int
            private val maxHeight: Int

            init {
                isOpaque = false
                border = BorderFactory.createEmptyBorder()

                val globalScheme = EditorColorsManager.getInstance().globalScheme
                val editorFont = JBFont.create(Font(globalScheme.editorFontName, Font.PLAIN, globalScheme.editorFontSize))

                textArea = JTextArea(content).apply {
                    isEditable = false
                    isOpaque = false
                    foreground = textColor
                    font = editorFont
                    lineWrap = true
                    wrapStyleWord = true
                    border = BorderFactory.createEmptyBorder(
                        JBUI.scale(8), JBUI.scale(10), JBUI.scale(8), JBUI.scale(10)
                    )
                    // Keeps the view scrolled to the top of the text.
                    caretPosition = 0
                }

                // Calculate line height
                val fontMetrics = textArea.getFontMetrics(textArea.font)
                // For example, a font height of 16 gives 24. With 5 lines and an unscaled padding
                // of 16, maxHeight is 24 * 5 + 16 = 136.
                baseLineHeight = (fontMetrics.height * lineHeightFactor).toInt()
                maxHeight = baseLineHeight * maxVisibleLines + padding

                scrollPane = JBScrollPane(textArea).apply {
                    isOpaque = false
                    viewport.isOpaque = false
                    border = BorderFactory.createEmptyBorder()
                    horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                    verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                }

                add(scrollPane, BorderLayout.CENTER)
            }

            override fun getPreferredSize(): Dimension {
                // With no parent, a width of 400 is assumed.
                val parentWidth = parent?.width ?: 400
                if (parentWidth > 0) {
                    // Sets the text area to the parent width minus a scaled margin, with unbounded
                    // height, so that its preferredSize gives the height of the text wrapped at
                    // that width.
                    textArea.setSize(parentWidth - JBUI.scale(24), Int.MAX_VALUE)
                }
                // The block is never shorter than one line plus padding, even for empty content.
                val contentHeight = textArea.preferredSize.height.coerceAtLeast(baseLineHeight + padding)
                // Text taller than maxHeight is cut to that height, and the vertical scrollbar
                // then appears.
                val displayHeight = minOf(contentHeight, maxHeight)
                return Dimension(parentWidth, displayHeight)
            }

            /**
             * Fills only a rounded rectangle and does not call super. The panel is non-opaque, so
             * the corners stay transparent and the scroll pane paints on top.
             */
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = backgroundColor
                // RoundRectangle2D takes arc diameters, so the radius is doubled.
                val arc = CORNER_RADIUS * 2
                g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), arc.toFloat(), arc.toFloat()))
                g2.dispose()
            }
        }
    }

    /**
     * Creates a rounded rectangle code block with IDE syntax highlighting.
     * Features:
     * - Rounded corners
     * - Syntax highlighting via EditorTextField
     * - Horizontal and vertical scrolling
     * - Max line limit (displays scrollbar if exceeded)
     */
    fun createRoundedCodeBlock(
        project: Project,
        content: String,
        language: String? = null,
        maxVisibleLines: Int = 8,
        backgroundColor: Color = Style.Colors.ToolCall.mcpContentBackground,
        parentDisposable: Disposable? = null
    ): JPanel {
        // The first piece is shown at once and also serves as the virtual file's text for language
        // detection.
        val initialEnd = safeBoundary(content, content.length.coerceAtMost(CHUNK_SIZE))
        val initialText = content.substring(0, initialEnd)

        return object : JPanel(BorderLayout()), Disposable {
            // Becomes null in dispose. The chunk loader's isAlive check and appendChunk both
            // depend on that.
            private var editorTextField: EditorTextField? = null
            // For example, with LINE_HEIGHT 20, 8 lines and SCROLLBAR_HEIGHT 10, this is 160 + 16
            // + 10 = 186.
            private val maxHeight = LINE_HEIGHT * maxVisibleLines + JBUI.scale(16) + SCROLLBAR_HEIGHT

            init {
                isOpaque = false
                border = BorderFactory.createEmptyBorder()
                alignmentX = Component.LEFT_ALIGNMENT
                // The field must exist before loading starts, or isAlive would stop the load on
                // its first run.
                createEditorTextField()
                // Disposal follows parentDisposable if one is given, otherwise the project.
                Disposer.register(parentDisposable ?: project, this)

                // Each chunk sets the field's text to its current text plus the chunk, so the
                // whole document text is rewritten on every step.
                loadInChunks(content, initialEnd,
                    isAlive = { editorTextField != null && !project.isDisposed },
                    appendChunk = { chunk -> editorTextField?.let { it.text = it.text + chunk } }
                )
            }

            private fun createEditorTextField() {
                // PSI lookups run inside a read action, which returns the chosen language and,
                // when found, the view provider's document.
                val (detectedLanguage, document) = runReadAction {
                    // An unnamed in-memory file holding the initial text. It is only used to pick
                    // a language and get a document.
                    val extension = LightVirtualFile("", PlainTextFileType.INSTANCE, initialText)
                    // The optional language string is passed along as a hint to
                    // LanguageUtils.determineLanguage.
                    extension.language = LanguageUtils.determineLanguage(project, extension, language)
                    // Falls back to plain text when the language has no associated file type.
                    extension.fileType = extension.language.associatedFileType ?: PlainTextFileType.INSTANCE
                    val viewProvider = PsiManager.getInstance(project).findViewProvider(extension)
                    extension.language to viewProvider?.document
                }

                // The editor field calls this customization on its editor, which then receives the
                // viewer settings below.
                val customization = EditorCustomization { editor ->
                    configureEditor(editor, backgroundColor)
                }

                editorTextField = EditorTextFieldProvider.getInstance()
                    .getEditorField(detectedLanguage, project, listOf(customization))
                    .apply {
                        // When no document is found, the field keeps the document it was created
                        // with.
                        if (document != null) {
                            setDocument(document)
                        }
                        // Allows the code to span several lines in the field.
                        setOneLineMode(false)
                        isFocusable = false
                        isOpaque = false
                        background = backgroundColor
                        border = BorderFactory.createEmptyBorder(
                            JBUI.scale(8), JBUI.scale(10), JBUI.scale(8), JBUI.scale(10)
                        )
                    }

                add(editorTextField, BorderLayout.CENTER)
            }

            // Turns the editor into a bare read-only viewer with no gutter features or caret. Its
            // components are made transparent so that the panel's rounded background shows
            // through. The JBColor uses the same color for light and dark themes.
            private fun configureEditor(editor: EditorEx, bgColor: Color) {
                editor.settings.apply {
                    isLineNumbersShown = false
                    isLineMarkerAreaShown = false
                    isAutoCodeFoldingEnabled = false
                    isUseSoftWraps = false
                    isAnimatedScrolling = false
                    isBlinkCaret = false
                    isRightMarginShown = false
                    isFoldingOutlineShown = false
                    isIndentGuidesShown = false
                    isWhitespacesShown = false
                    additionalLinesCount = 0
                    additionalColumnsCount = 0
                }
                editor.isViewer = true
                editor.setCaretVisible(false)
                editor.setCaretEnabled(false)
                editor.setHorizontalScrollbarVisible(true)
                editor.setVerticalScrollbarVisible(true)
                editor.setBorder(BorderFactory.createEmptyBorder())
                editor.backgroundColor = JBColor(bgColor, bgColor)
                editor.component.isOpaque = false
                editor.component.border = BorderFactory.createEmptyBorder()
                editor.contentComponent.isOpaque = false
                editor.scrollPane.isOpaque = false
                editor.scrollPane.border = BorderFactory.createEmptyBorder()
                editor.scrollPane.viewport.isOpaque = false
                editor.gutterComponentEx.background = bgColor
                editor.gutterComponentEx.border = BorderFactory.createEmptyBorder()
            }

            // Only drops the reference. From then on, isAlive is false and appendChunk does
            // nothing.
            override fun dispose() {
                editorTextField = null
            }

            override fun getPreferredSize(): Dimension {
                val parentWidth = parent?.width ?: 400
                // Counts lines in the full content, not only the text loaded so far. A trailing
                // newline adds an empty line, so "a\nb\n" counts as 3.
                val lineCount = content.lines().size

                // Check if horizontal scrollbar is needed
                val editor = editorTextField?.editor
                var needsHorizontalScroll = false
                // Uses the editor's real content width when an editor exists. Otherwise it
                // estimates 8 scaled pixels per character of the longest line.
                if (editor != null) {
                    val contentWidth = editor.contentComponent.preferredSize.width
                    needsHorizontalScroll = contentWidth > (parentWidth - JBUI.scale(20))
                } else {
                    // Estimate based on longest line
                    val maxLineWidth = content.lines().maxOfOrNull { it.length } ?: 0
                    val estimatedWidth = maxLineWidth * JBUI.scale(8)
                    needsHorizontalScroll = estimatedWidth > (parentWidth - JBUI.scale(20))
                }

                val needsVerticalScroll = lineCount > maxVisibleLines

                val scrollbarExtra = if (needsHorizontalScroll) SCROLLBAR_HEIGHT else 0
                // With LINE_HEIGHT 20, SCROLLBAR_HEIGHT 10 and 8 visible lines, 3 lines without
                // horizontal scrolling give 76. 30 lines with horizontal scrolling give 626, which
                // is capped at 186 + 10 = 196.
                val contentHeight = (lineCount * LINE_HEIGHT + JBUI.scale(16) + scrollbarExtra)
                    .coerceAtMost(maxHeight + scrollbarExtra)

                // The floor is one line plus padding, so empty content still gets a visible block.
                return Dimension(parentWidth, contentHeight.coerceAtLeast(LINE_HEIGHT + JBUI.scale(16)))
            }

            // Uses the same height rule as getPreferredSize, but at a fixed minimum width and
            // always with the character-width estimate.
            override fun getMinimumSize(): Dimension {
                val lineCount = content.lines().size
                val minWidth = JBUI.scale(100)

                // Check if horizontal scrollbar is needed in minimum state
                val maxLineWidth = content.lines().maxOfOrNull { it.length } ?: 0
                val estimatedWidth = maxLineWidth * JBUI.scale(8)
                // At scale 1 the limit is 80 pixels, so any line longer than 10 characters adds
                // the scrollbar height.
                val needsHorizontalScroll = estimatedWidth > (minWidth - JBUI.scale(20))

                val scrollbarExtra = if (needsHorizontalScroll) SCROLLBAR_HEIGHT else 0
                val contentHeight = (lineCount * LINE_HEIGHT + JBUI.scale(16) + scrollbarExtra)
                    .coerceAtMost(maxHeight + scrollbarExtra)
                return Dimension(minWidth, contentHeight.coerceAtLeast(LINE_HEIGHT + JBUI.scale(16)))
            }

            // Paints the same rounded background as the text block, again without calling super.
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = backgroundColor
                val arc = CORNER_RADIUS * 2
                g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), arc.toFloat(), arc.toFloat()))
                g2.dispose()
            }
        }
    }

    /**
     * Creates a panel with a highlighted editor for code content.
     */
    fun createHighlightedEditorPanel(project: Project, content: String): JPanel {
        // The editor is built by EditorUtils.createHighlightedEditor and is shown here with a
        // scaled 4-pixel top gap on a transparent panel.
        val editorComponent = EditorUtils.createHighlightedEditor(project, content)

        val panel = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(JBUI.scale(4), 0, 0, 0)
            add(editorComponent, BorderLayout.CENTER)
        }

        return panel
    }
}
