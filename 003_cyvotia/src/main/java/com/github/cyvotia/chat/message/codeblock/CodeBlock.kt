/*
 * Shows one code snippet from a chat message as a read-only, syntax-highlighted editor embedded in
 * the chat panel. The text lives in a LightVirtualFile whose language comes from LanguageUtils,
 * and initEditorTextField builds an EditorTextField for it inside runReadAction. It then tunes the
 * editor into a viewer: no line numbers, caret, incremental search or vertical scrollbar. User
 * data on the editor carries the block's index, chat message and conversation service, so code
 * holding only the editor can find its context. Colours follow the global scheme through a
 * message-bus subscription that ends with the editor. A custom focus policy and mouse forwarding
 * make the block act as one piece of the surrounding panel.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ScrollPaneDragScroller
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

class CodeBlock(
    private val codeBlockPanel: CodeBlockPanel,
    private val markdownPartial: Markdown.MarkdownPartial,
    private val project: Project = ProjectManager.getInstance().getBestProject(),
    private val codeBlockIndex: Int,
    private val controlPanelActionGroupId: String = "",
    private val chatMessage: ChatMessage,
    private val conversationService: ConversationService?
) : JPanel(BorderLayout()) {
    /**
     * Holds the snippet text; initEditorTextField later sets its type and language, and its PSI
     * view provider can supply the editor's document.
     */
    val file: LightVirtualFile = LightVirtualFile("", markdownPartial.content)
    /**
     * Resolved at construction; Kotlin runs property initializers and init blocks in declaration
     * order, so this is ready before initEditorTextField uses it.
     */
    private val fileType: FileType = FileTypeManager.getInstance().getFileTypeByFile(file)
    /**
     * Stays unassigned when the project is already disposed at construction, and reading it then
     * throws.
     */
    lateinit var editorTextField: EditorTextField

    init {
        initEditorTextField()
        isFocusTraversalPolicyProvider = true
        focusTraversalPolicy = CodeBlockFocusTraversalPolicy()
    }

    /**
     * Returns the raw language tag of the markdown partial, null when the partial carries none.
     */
    fun getLanguage(): String? {
        return markdownPartial.language
    }

    override fun isOptimizedDrawingEnabled(): Boolean {
        // Children may overlap, so painting must not assume otherwise
        return false
    }

    /**
     * When focus sits inside the block, the next and previous targets are asked of the focus-cycle
     * root's policy relative to the CodeBlock itself, so traversal moves past the whole block
     * rather than through its children.
     */
    private inner class CodeBlockFocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        override fun getComponentAfter(aContainer: Container?, aComponent: Component?): Component? {
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = this@CodeBlock.focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentAfter(this@CodeBlock.focusCycleRootAncestor, this@CodeBlock)
                }
            }
            return super.getComponentAfter(aContainer, aComponent)
        }

        override fun getComponentBefore(aContainer: Container?, aComponent: Component?): Component? {
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = this@CodeBlock.focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentBefore(this@CodeBlock.focusCycleRootAncestor, this@CodeBlock)
                }
            }
            return super.getComponentBefore(aContainer, aComponent)
        }

        /**
         * Returning null here means the block offers no child to focus when traversal enters it.
         */
        override fun getFirstComponent(aContainer: Container?): Component? = null
        override fun getLastComponent(aContainer: Container?): Component? = null
        override fun getDefaultComponent(aContainer: Container?): Component? = null
    }

    private fun initEditorTextField() {
        // Returning early leaves editorTextField unassigned and the panel empty.
        if (project.isDisposed) {
            return
        }

        runReadAction {
            isOpaque = false

            // The type is set before language detection because determineLanguage receives this
            // file.
            file.fileType = fileType
            file.language = LanguageUtils.determineLanguage(project, file, markdownPartial)

            // The customization lambda below is applied to the EditorEx that the field creates,
            // not run immediately here.
            editorTextField = EditorTextFieldProvider.getInstance().getEditorField(
                file.language,
                project,
                listOf(EditorCustomization { editorEx ->
                    editorEx.settings.apply {
                        setLineNumbersShown(false)
                        setLineMarkerAreaShown(false)
                        setAutoCodeFoldingEnabled(false)
                        // Without soft wraps, long lines scroll sideways through the horizontal
                        // scrollbar enabled below.
                        setUseSoftWraps(false)
                        setAnimatedScrolling(true)
                        setBlinkCaret(false)
                        setRightMarginShown(false)
                        setShowIntentionBulb(false)
                    }
                    editorEx.isViewer = true
                    editorEx.setCaretVisible(false)
                    editorEx.setCaretEnabled(false)
                    editorEx.scrollPane.apply {
                        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                        // No vertical scrollbar, so the block shows at full height and the
                        // enclosing chat view does the vertical scrolling.
                        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                    }
                    editorEx.putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
                    // Custom tag indicates that this editor is a code block
                    editorEx.putUserData(CopilotCodeBlockCopyPastePostProcessor.COPILOT_CODE_BLOCK_DATA_KEY, true)
                    // Store code block index and its message context
                    editorEx.putUserData(CODE_BLOCK_INDEX_KEY, codeBlockIndex)
                    // These keys let code that holds only the editor recover this block's index,
                    // its message and the conversation service; the service may be stored as null.
                    editorEx.putUserData(CODE_BLOCK_CHAT_MESSAGE_KEY, chatMessage)
                    editorEx.putUserData(CODE_BLOCK_CONVERSATION_SERVICE_KEY, conversationService)

                    editorEx.setRendererMode(false)

                    // Colours are applied once now, then again on every scheme change through the
                    // listener below.
                    updateEditorColors(editorEx)
                    // Add listener for theme changes
                    val disposable = Disposer.newDisposable()
                    // Tying the disposable to the editor closes the bus connection when the editor
                    // is disposed; otherwise the listener would keep updating a dead editor.
                    EditorUtil.disposeWithEditor(editorEx, disposable)
                    val connection = ApplicationManager.getApplication().messageBus.connect(disposable)
                    // Listen for theme changes and update colors accordingly
                    connection.subscribe(
                        EditorColorsManager.TOPIC,
                        EditorColorsListener { updateEditorColors(editorEx) })

                    val contentComponent = editorEx.contentComponent
                    // Forwards mouse events from the editor to the enclosing chat panel
                    val editorContentCompositeMouseListener = object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) = forward(e)
                        override fun mousePressed(e: MouseEvent) = forward(e)
                        override fun mouseReleased(e: MouseEvent) = forward(e)

                        private fun forward(e: MouseEvent) {
                            // Events are dropped while the block has no parent.
                            val target = this@CodeBlock.parent ?: return
                            // The event is converted into the parent's coordinate space so the
                            // parent sees the point where it really was.
                            target.dispatchEvent(SwingUtilities.convertMouseEvent(contentComponent, e, target))
                        }
                    }

                    // Drag-scrolling gets the session controller only when a conversation service
                    // exists, otherwise null.
                    editorEx.contentComponent.addMouseMotionListener(
                        ScrollPaneDragScroller(
                            editorEx.contentComponent, conversationService?.sessionController
                        )
                    )
                    editorEx.contentComponent.addMouseListener(editorContentCompositeMouseListener)
                    // A blank id keeps the editor's default context menu; otherwise the given
                    // action group is used.
                    if (controlPanelActionGroupId.isNotBlank()) {
                        editorEx.setContextMenuGroupId(controlPanelActionGroupId)
                    }


                })
            )

            val snippetViewProvider = PsiManager.getInstance(project).findViewProvider(file)
            if (snippetViewProvider != null) {
                // When the file has a view provider, the editor shows that PSI-backed document
                // instead of the one the provider created.
                editorTextField.document = snippetViewProvider.document
            }
            editorTextField.setViewer(true)
            // Not focusable, consistent with the focus policy that skips the block.
            editorTextField.isFocusable = false
            add(editorTextField, BorderLayout.CENTER)
            // Copies the panel's preferred size once at build time; later size changes are not
            // followed.
            minimumSize = codeBlockPanel.preferredSize
            border = Style.Borders.codeBlockOuterBorder
        }
    }

    private fun updateEditorColors(editorEx: EditorEx) {
        val scheme = EditorColorsManager.getInstance().globalScheme
        // Prefers the scheme's read-only background and falls back to its default background when
        // that colour is undefined.
        val background = scheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR) ?: scheme.defaultBackground

        // Update content component border to match the editor background color
        editorEx.contentComponent.border = BorderFactory.createLineBorder(background, 6)

        // Update the editor and its scrollPane with new scheme colors
        editorEx.scrollPane.background = background
        // Set before the scrollbar lines below, which read this value back.
        editorEx.backgroundColor = background
        editorEx.colorsScheme = scheme

        // Update scrollbar backgrounds
        editorEx.scrollPane.verticalScrollBar.background = editorEx.backgroundColor
        editorEx.scrollPane.horizontalScrollBar.background = editorEx.backgroundColor
        editorEx.scrollPane.getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER).background = editorEx.backgroundColor
    }

    companion object {
        /**
         * Readers must use these same Key instances; lookups go through the key object, not its
         * name string.
         */
        val CODE_BLOCK_INDEX_KEY: Key<Int> = Key.create("copilot.chat.message.code.block.index")
        val CODE_BLOCK_CHAT_MESSAGE_KEY: Key<ChatMessage> =
            Key.create("copilot.chat.message.code.block.chat.message")
        val CODE_BLOCK_CONVERSATION_SERVICE_KEY: Key<ConversationService> =
            Key.create("copilot.chat.message.code.block.conversation.service")
    }
}
