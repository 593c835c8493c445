/*
 * Builds a read-only, syntax-highlighted code viewer panel. The code goes into an in-memory file
 * whose language is resolved first, and an EditorTextField for that language is then created with
 * three built-in customizations plus the caller's. The editor follows global color scheme changes
 * until it is released, and it is tagged so that isCodeBlock can recognise it. Keyboard focus
 * traversal treats the whole block as a single stop. Construction order matters, because file must
 * exist before editorTextField is initialized.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.util.application
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * The caller's features are placed after the three built-in customizations in the list handed to
 * the editor provider.
 */
class CodeBlock(
    private val project: Project,
    val code: String,
    val language: String? = null,
    features: List<EditorCustomization> = emptyList()
) : JPanel(BorderLayout()) {
    /**
     * The file starts as plain text with an empty name, and initEditorTextField replaces its
     * language and file type. It must be declared before editorTextField because property
     * initializers run in declaration order.
     */
    val file = LightVirtualFile("", PlainTextFileType.INSTANCE, code)
    val editorTextField = initEditorTextField(features)
    val editor: EditorEx get() = editorTextField.getEditor(true)!!

    init {
        // These settings make Swing consult CodeBlockFocusTraversalPolicy whenever focus moves
        // into, out of or through this panel.
        isFocusTraversalPolicyProvider = true
        focusTraversalPolicy = CodeBlockFocusTraversalPolicy()
    }

    /**
     * Returning false tells Swing that children may overlap, so it paints them in full order
     * instead of taking the non-overlapping fast path.
     */
    override fun isOptimizedDrawingEnabled() = false

    private fun initEditorTextField(features: List<EditorCustomization>): EditorTextField {
        val editorTextField = runReadAction {
            // Language resolution and the PSI lookup need read access, hence runReadAction. The
            // file type falls back to plain text when the language has no associated type.
            file.language = LanguageUtils.determineLanguage(project, file, language)
            file.fileType = file.language?.associatedFileType ?: PlainTextFileType.INSTANCE

            EditorTextFieldProvider.getInstance()
                .getEditorField(
                    file.language,
                    project,
                    listOf(
                        EditorCustomization(::configureEditorBasicSettings),
                        EditorCustomization(::configureEditorColors),
                        EditorCustomization(::configureEditorDragListener)
                    ) + features
                ).apply {
                    // When a PSI view provider exists, the editor uses its document, tying the
                    // text to the file that carries the resolved language. Otherwise the field
                    // keeps the document it was created with.
                    val viewProvider = PsiManager.getInstance(project).findViewProvider(file)
                    if (viewProvider != null) {
                        document = viewProvider.document
                    }
                    // The field itself takes no focus, and a mouse press focuses the inner editor
                    // through configureEditorDragListener instead.
                    isFocusable = false
                }
        }

        // These panel settings run while the editorTextField property is being initialized, which
        // is before the init block.
        isOpaque = false
        border = Style.Borders.CodeBlockOuterBorder
        add(editorTextField, BorderLayout.CENTER)
        return editorTextField
    }

    /**
     * Turns the editor into a minimal viewer with no gutter, folding, soft wraps, caret, intention
     * bulb or incremental find. Scrollbars appear only when the content overflows.
     */
    private fun configureEditorBasicSettings(editorEx: EditorEx) {
        editorEx.settings.apply {
            isLineNumbersShown = false
            isLineMarkerAreaShown = false
            isAutoCodeFoldingEnabled = false
            isUseSoftWraps = false
            isAnimatedScrolling = true
            isBlinkCaret = false
            isRightMarginShown = false
            isShowIntentionBulb = false
        }

        editorEx.apply {
            isViewer = true
            setCaretVisible(false)
            setCaretEnabled(false)
            scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
            // isCodeBlock reads this marker back.
            putUserData(IS_CODE_BLOCK_KEY, true)
            setRendererMode(false)
        }
    }

    /**
     * Applies the current scheme immediately, then keeps the editor in step with later scheme
     * changes.
     */
    private fun configureEditorColors(editorEx: EditorEx) {
        updateEditorColors(editorEx)

        // This one disposable owns both the factory listener and the message bus connection, so a
        // single dispose call removes both subscriptions.
        val disposable = Disposer.newDisposable("CodeBlockEditorColorsDisposable")

        // Stops following color scheme changes once this editor is released.
        EditorFactory.getInstance().addEditorFactoryListener(
            object : EditorFactoryListener {
                override fun editorReleased(event: EditorFactoryEvent) {
                    // Only the release of this block's own editor triggers disposal, and releases
                    // of other editors are ignored.
                    if (event.editor == editorEx) {
                        Disposer.dispose(disposable)
                    }
                }
            },
            disposable
        )
        application.messageBus
            .connect(disposable)
            .subscribe(EditorColorsManager.TOPIC, EditorColorsListener { updateEditorColors(editorEx) })
    }

    /**
     * A mouse press focuses the editor content directly, because the surrounding text field is not
     * focusable.
     */
    private fun configureEditorDragListener(editorEx: EditorEx) {
        val dragListener = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                editorEx.contentComponent.requestFocusInWindow()
            }
        }
        editorEx.contentComponent.addMouseListener(dragListener)
    }

    /**
     * The minimum height equals the preferred height, so layouts can narrow the block but never
     * make it shorter than its full content.
     */
    override fun getMinimumSize() = Dimension(super.getMinimumSize().width, super.getPreferredSize().height)

    /**
     * Uses the scheme's read-only background, or the default background when that is unset, for
     * the 6-pixel content border, the scroll pane, the editor and the scrollbars. This keeps the
     * block one uniform color.
     */
    private fun updateEditorColors(editorEx: EditorEx) {
        val scheme = EditorColorsManager.getInstance().globalScheme
        val bgColor = scheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR)

        editorEx.contentComponent.border = BorderFactory.createLineBorder(bgColor ?: scheme.defaultBackground, 6)
        editorEx.scrollPane.background = bgColor ?: scheme.defaultBackground
        editorEx.backgroundColor = bgColor ?: scheme.defaultBackground
        editorEx.colorsScheme = scheme

        editorEx.scrollPane.apply {
            verticalScrollBar.background = editorEx.backgroundColor
            horizontalScrollBar.background = editorEx.backgroundColor
            getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER).background = editorEx.backgroundColor
        }
    }

    companion object {
        private val IS_CODE_BLOCK_KEY = Key.create<Boolean>("copilot.code.block.is.code.block")

        /**
         * Editors that never received the marker return false.
         */
        fun isCodeBlock(editor: Editor): Boolean = editor.getUserData(IS_CODE_BLOCK_KEY) ?: false
    }

    // Moves focus past the code block as a whole instead of into its editor.
    private inner class CodeBlockFocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        /**
         * Returning null here and in the next two methods means this policy never offers any child
         * of the block as a target when focus enters it.
         */
        override fun getFirstComponent(aContainer: Container?): Component? = null

        override fun getLastComponent(aContainer: Container?): Component? = null

        override fun getDefaultComponent(aContainer: Container?): Component? = null

        override fun getComponentAfter(
            aContainer: Container?,
            aComponent: Component?
        ): Component? {
            // When the focused component lies inside the block, the enclosing focus cycle root's
            // policy is asked for the component after the block itself, so traversal skips the
            // whole block. Without such a policy, the normal layout order applies.
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentAfter(
                        focusCycleRootAncestor,
                        this@CodeBlock
                    )
                }
            }
            return super.getComponentAfter(aContainer, aComponent)
        }

        override fun getComponentBefore(
            aContainer: Container?,
            aComponent: Component?
        ): Component? {
            // This mirrors getComponentAfter for backward traversal, asking for the component
            // before the block as a whole.
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentBefore(
                        focusCycleRootAncestor,
                        this@CodeBlock
                    )
                }
            }
            return super.getComponentBefore(aContainer, aComponent)
        }
    }
}
