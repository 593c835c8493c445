/*
 * Builds the Swing pieces that tool-call renderers place inside their containers: titled sections,
 * wrapping plain-text areas, height-capped rounded text blocks, syntax-highlighted rounded code
 * blocks, and a panel around an editor from EditorUtils. Every spacing value is read from Style
 * each time it is used. The code block is the only part with state. It builds an EditorTextField
 * inside a read action and registers itself with the given parent Disposable, or with the project
 * when none is given. It drops the field when it is removed from the Swing hierarchy and rebuilds
 * it when re-added, unless it or the project has been disposed.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.agent.message.contentRender.EditorUtils
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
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
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Utility functions for creating common UI components used within tool containers.
 */
object ToolContentComponents {

    /**
     * These are getters rather than stored values, so each use re-reads Style.Dimensions instead
     * of keeping the value from when the object was initialized.
     */
    private val PADDING_SMALL get() = Style.Dimensions.PADDING_SMALL
    private val PADDING_MEDIUM get() = Style.Dimensions.PADDING_MEDIUM
    private val PADDING_LARGE get() = Style.Dimensions.PADDING_LARGE
    private val CORNER_RADIUS get() = Style.Dimensions.CORNER_RADIUS_MEDIUM
    private val LINE_HEIGHT get() = Style.Dimensions.LINE_HEIGHT_CODE
    private val SCROLLBAR_HEIGHT get() = Style.Dimensions.SCROLLBAR_HEIGHT

    /**
     * Creates a titled section with optional content.
     */
    fun createTitledSection(title: String, content: JPanel): JPanel {
        // In the BorderLayout the title sits above the content. Left alignment lets the section
        // line up with its siblings when the parent uses BoxLayout.
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT

            // Title label
            val titleLabel = JLabel(title).apply {
                foreground = Style.Colors.SECONDARY_TEXT
                // Padding goes only below the title, separating it from the content.
                border = BorderFactory.createEmptyBorder(0, 0, PADDING_SMALL, 0)
            }

            add(titleLabel, BorderLayout.NORTH)
            add(content, BorderLayout.CENTER)
        }
    }

    /**
     * Creates a text area for displaying plain text content.
     */
    fun createTextArea(content: String): JTextArea {
        return JTextArea(content).apply {
            isEditable = false
            isOpaque = false
            foreground = Style.Colors.SECONDARY_TEXT
            // Borrows the default label font so the text matches the surrounding labels instead of
            // using the text area's own default font.
            font = JLabel().font
            // With wrapping on word boundaries, the area grows taller to fit its width instead of
            // widening the layout.
            lineWrap = true
            wrapStyleWord = true
            border = BorderFactory.createEmptyBorder(PADDING_SMALL, 0, 0, 0)
        }
    }

    /**
     * Creates a rounded text block panel for displaying plain text content.
     */
    fun createRoundedTextBlock(
        content: String,
        maxVisibleLines: Int = 5,
        textColor: Color = Style.Colors.ToolCall.McpContentText,
        backgroundColor: Color = Style.Colors.ToolCall.McpContentBackground,
    ): JPanel {
        // Spacing multiplier applied to the font height when estimating the height of one visual
        // line for the cap in getPreferredSize.
        val lineHeightFactor = 1.5
        return object : JPanel(BorderLayout()) {

            private val textArea = JTextArea(content).apply {
                isEditable = false
                // Transparent, so the rounded background painted by the enclosing panel shows
                // behind the text.
                isOpaque = false
                foreground = textColor
                font = JLabel().font
                lineWrap = true
                wrapStyleWord = true
                border = BorderFactory.createEmptyBorder(PADDING_SMALL, PADDING_MEDIUM, PADDING_SMALL, PADDING_MEDIUM)
            }

            init {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                add(textArea, BorderLayout.CENTER)
            }

            /**
             * Limits the height to maxVisibleLines lines of text.
             */
            override fun getPreferredSize(): Dimension {
                // Keeps the natural width and caps only the height. For example, a 16px font
                // height gives 24px lines; with 5 lines and a PADDING_SMALL of 4, the cap is
                // 24*5+8 = 128, and the returned height never exceeds it.
                val size = super.getPreferredSize()
                val lineHeight = (textArea.getFontMetrics(textArea.font).height * lineHeightFactor).toInt()
                val maxHeight = lineHeight * maxVisibleLines + PADDING_SMALL * 2
                return Dimension(size.width, size.height.coerceAtMost(maxHeight))
            }

            /**
             * Paints the background with rounded corners.
             */
            override fun paintComponent(g: Graphics) {
                // Paints on a copy of the Graphics so the antialiasing hint and colour do not
                // carry over to the child text area. super.paintComponent is not called, so only
                // the rounded fill is drawn here.
                val g2d = g.create() as Graphics2D
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2d.color = backgroundColor
                // RoundRectangle2D takes arc width and arc height, which are diameters, so twice
                // the corner radius is passed.
                g2d.fill(RoundRectangle2D.Float(
                    0f, 0f,
                    width.toFloat(), height.toFloat(),
                    (CORNER_RADIUS * 2).toFloat(), (CORNER_RADIUS * 2).toFloat()
                ))
                g2d.dispose()
            }
        }
    }

    /**
     * Creates a rounded code block panel with syntax highlighted code.
     * Uses EditorTextField for full IDEA syntax highlighting and theme support.
     *
     * @param project The current project for PSI file creation
     * @param content The code content to display
     * @param language The programming language for syntax highlighting
     * @param maxVisibleLines Maximum number of lines to display before scrolling
     * @param backgroundColor Background color for the code block
     * @param parentDisposable Parent disposable for proper resource management
     * @return Panel with syntax highlighted code
     */
    fun createRoundedCodeBlock(
        project: Project,
        content: String,
        language: String? = null,
        maxVisibleLines: Int = 8,
        backgroundColor: Color = Style.Colors.ToolCall.McpContentBackground,
        parentDisposable: Disposable? = null
    ): JPanel {
        // The panel is itself a Disposable so its lifetime can be tied to a parent. maxHeight is
        // fixed once at construction from the line limit.
        return object : JPanel(BorderLayout()), Disposable {

            private var editorTextField: EditorTextField? = null
            /**
             * For example, with a LINE_HEIGHT of 18, 8 lines, scale(16) = 16 and a
             * SCROLLBAR_HEIGHT of 10, the cap is 18*8+16+10 = 170.
             */
            private val maxHeight = LINE_HEIGHT * maxVisibleLines + JBUI.scale(16) + SCROLLBAR_HEIGHT // Add padding and horizontal scrollbar height
            /**
             * Set only by dispose. Once set, addNotify no longer rebuilds the editor field.
             */
            private var isDisposed = false

            init {
                isOpaque = false
                border = BorderFactory.createEmptyBorder() // No border
                alignmentX = Component.LEFT_ALIGNMENT // Align with BoxLayout always

                // The field is built eagerly, before the panel joins any hierarchy. After that,
                // removeNotify and addNotify drop it and rebuild it.
                createEditorTextField()

                // Register with parent for proper lifecycle management
                Disposer.register(parentDisposable ?: project, this)
            }

            /**
             * Creates the EditorTextField for syntax highlighting.
             */
            private fun createEditorTextField() {
                // The light file starts as plain text. Its language is resolved from the language
                // hint, and its file type follows that language, falling back to plain text when
                // the language has no associated type. The value of the block becomes the stored
                // field.
                editorTextField = runReadAction {
                    // Create a light virtual file with the appropriate language
                    val virtualFile = LightVirtualFile("", PlainTextFileType.INSTANCE, content)

                    // Determine language
                    virtualFile.language = LanguageUtils.determineLanguage(project, virtualFile, language)

                    // Get FileType from determined language
                    virtualFile.fileType = virtualFile.language?.associatedFileType ?: PlainTextFileType.INSTANCE

                    // Create editor field with language and customizations
                    val customizations = listOf<EditorCustomization?>(
                        EditorCustomization { configureEditor(it, backgroundColor) }
                    )

                    // The customization calls configureEditor on the underlying EditorEx, giving
                    // the field its flat, transparent look.
                    val editorTextField = EditorTextFieldProvider.getInstance()
                        .getEditorField(virtualFile.language, project, customizations)

                    // Set the document from the file's view provider
                    val viewProvider = PsiManager.getInstance(project).findViewProvider(virtualFile)
                    // When a view provider is found, the field shows that provider's document,
                    // which holds the content of the light file. Otherwise the field keeps the
                    // document it was created with.
                    viewProvider?.let {
                        editorTextField.document = it.document
                    }

                    editorTextField.apply {
                        setOneLineMode(false) // Allow multiple lines
                        // Not focusable, so the code block never takes keyboard focus.
                        isFocusable = false // Non-interactive
                        isOpaque = false // Transparent background
                        background = backgroundColor
                        border = BorderFactory.createEmptyBorder(
                            JBUI.scale(8), JBUI.scale(10), JBUI.scale(8), JBUI.scale(10)
                        ) // Padding
                    }
                }

                // A new field is added on every call. This is why removeNotify takes the old field
                // out before addNotify builds a new one.
                add(editorTextField, BorderLayout.CENTER)
            }

            /**
             * Override removeNotify to clean up UI components when panel is removed from container.
             */
            override fun removeNotify() {
                // After the superclass runs, the field is removed as a child and forgotten, so a
                // block that is off screen holds no editor. The next addNotify builds a fresh one.
                super.removeNotify()

                // Clean up UI components when removed from container
                editorTextField?.let { remove(it) }
                editorTextField = null
            }

            /**
             * Override addNotify to restore UI components when panel is added back to container.
             */
            override fun addNotify() {
                // The superclass runs first. A field is rebuilt only when none exists and neither
                // this panel nor the project has been disposed, so a block re-added after dispose
                // stays empty.
                super.addNotify()

                // Restore UI components when added back to container
                if (editorTextField == null && !isDisposed && !project.isDisposed) {
                    createEditorTextField()
                }
            }

            /**
             * Configures the editor with appropriate settings for this use case.
             */
            private fun configureEditor(editor: EditorEx, backgroundColor: Color) {
                // Runs through the EditorCustomization for each field that is created. The
                // backgroundColor parameter shadows the outer one but is passed the same value.
                val settings = editor.settings

                // Core display settings
                settings.isLineNumbersShown = false // No line numbers
                settings.isLineMarkerAreaShown = false // No line markers
                settings.isAutoCodeFoldingEnabled = false // No code folding
                settings.isUseSoftWraps = false // Do not wrap long lines
                settings.isAnimatedScrolling = false // Disable scrolling animation
                settings.isBlinkCaret = false // Disable blinking cursor

                // Disable unnecessary features
                settings.isRightMarginShown = false
                settings.isFoldingOutlineShown = false
                settings.isIndentGuidesShown = false
                settings.isWhitespacesShown = false

                // No extra lines or columns
                settings.additionalLinesCount = 0
                settings.additionalColumnsCount = 0

                // Enable both scrollbars to handle long content
                editor.setHorizontalScrollbarVisible(true)
                editor.setVerticalScrollbarVisible(true)

                // No border
                editor.setBorder(BorderFactory.createEmptyBorder())
                // A JBColor with the same colour for the light and dark variants, so the caller's
                // colour is used unchanged under either theme.
                editor.backgroundColor = JBColor(backgroundColor, backgroundColor)

                // Ensure editor component is transparent and borderless
                editor.component.isOpaque = false
                editor.component.border = BorderFactory.createEmptyBorder()
                editor.contentComponent.isOpaque = false

                // Handle scroll pane transparency
                editor.scrollPane.isOpaque = false
                editor.scrollPane.border = BorderFactory.createEmptyBorder()
                // With the viewport also non-opaque, no layer between the text and the outer panel
                // paints a square background over the rounded corners.
                editor.scrollPane.viewport.isOpaque = false

                // Ensure gutter (if any) has appropriate background and no border
                editor.gutterComponentEx.background = backgroundColor
                editor.gutterComponentEx.border = BorderFactory.createEmptyBorder()
            }

            /**
             * Marks the panel as disposed and drops the editor field.
             */
            override fun dispose() {
                // Only sets the flag and drops the reference. The field stays a child of the panel
                // until removeNotify removes it.
                isDisposed = true
                editorTextField = null
            }

            /**
             * Override preferred size to provide intelligent scrollable behavior.
             * - Horizontal scrolling: Always enabled for long lines
             * - Vertical scrolling: Enabled when lines exceed maxVisibleLines
             */
            override fun getPreferredSize(): Dimension {
                // Takes the parent's full width, or 400 when the panel has no parent yet.
                val parentWidth = parent?.width ?: 400

                // Calculate content dimensions
                val lineCount = content.lines().size
                // With a live editor, the real content width is measured. Otherwise, for example
                // after removeNotify, the width is estimated at 8 scaled pixels per character. A
                // longest line of 60 characters gives 480px, which is more than 400-20 = 380 for a
                // panel with no parent, so space for a scrollbar is added.
                val hasLongLines = editorTextField?.editor?.let { editor ->
                    // Check if content width exceeds container width
                    val contentWidth = editor.contentComponent.preferredSize.width
                    contentWidth > parentWidth - JBUI.scale(20) // Account for padding
                } ?: run {
                    // Fallback: estimate based on character count
                    val longestLine = content.lines().maxOfOrNull { it.length } ?: 0
                    val estimatedWidth = longestLine * JBUI.scale(8) // Rough character width
                    estimatedWidth > parentWidth - JBUI.scale(20)
                }

                val needsVerticalScroll = lineCount > maxVisibleLines

                // Calculate heights
                val horizontalScrollbarHeight = if (hasLongLines) SCROLLBAR_HEIGHT else 0
                // The height is lines times LINE_HEIGHT, plus 16 scaled pixels of padding, plus
                // any scrollbar space, capped at maxHeight plus that same scrollbar space. For
                // example, 3 lines at 18px with no long lines give 54+16 = 70, while 20 lines hit
                // the cap.
                val contentHeight = (lineCount * LINE_HEIGHT + JBUI.scale(16) + horizontalScrollbarHeight) // Add padding
                    .coerceAtMost(maxHeight + horizontalScrollbarHeight)

                // Never shorter than one line plus padding. Empty content still counts as one
                // line, because lines() returns a single empty string for it.
                return Dimension(parentWidth, contentHeight.coerceAtLeast(LINE_HEIGHT + JBUI.scale(16)))
            }

            /**
             * Override minimum size to ensure proper scrollbars are shown when needed.
             */
            override fun getMinimumSize(): Dimension {
                // Uses the same formula as getPreferredSize, but always with the character
                // estimate against a fixed 100px width. At scale 1, any line longer than
                // (100-20)/8 = 10 characters adds scrollbar height.
                val lineCount = content.lines().size
                val minWidth = JBUI.scale(100)
                val hasHorizontalScroll = content.lines().maxOfOrNull { it.length }
                    ?.let { it * JBUI.scale(8) } ?: 0 > minWidth - JBUI.scale(20)

                val horizontalScrollbarHeight = if (hasHorizontalScroll) SCROLLBAR_HEIGHT else 0
                val minHeight = lineCount * LINE_HEIGHT + JBUI.scale(16) + horizontalScrollbarHeight

                return Dimension(minWidth, minHeight.coerceAtMost(maxHeight + horizontalScrollbarHeight)
                    .coerceAtLeast(LINE_HEIGHT + JBUI.scale(16)))
            }

            /**
             * Override paint component to add rounded corners.
             */
            override fun paintComponent(g: Graphics) {
                // Paints the same rounded fill as the text block. The editor layers above it are
                // transparent, so this shape is the visible background behind the code.
                val g2d = g.create() as Graphics2D
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                // Paint background with rounded corners
                g2d.color = backgroundColor
                g2d.fill(RoundRectangle2D.Float(
                    0f, 0f,
                    width.toFloat(), height.toFloat(),
                    (CORNER_RADIUS * 2).toFloat(), (CORNER_RADIUS * 2).toFloat()
                ))

                g2d.dispose()
            }
        }
    }

    /**
     * Creates a highlighted editor panel for syntax-highlighted code display.
     */
    fun createHighlightedEditorPanel(project: Project, content: String): JPanel {
        // Building the editor is left to EditorUtils. This wrapper only adds 4 scaled pixels of
        // space above it.
        val editor = EditorUtils.createHighlightedEditor(project, content)
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(JBUI.scale(4), 0, 0, 0)
            add(editor, BorderLayout.CENTER)
        }
    }
}
