/*
 * Builds a read-only, syntax-highlighted editor panel for one code fragment of a chat message. The
 * fragment's text is placed in an in-memory virtual file, whose file type and language are
 * resolved before an EditorTextField is created with viewer-style customizations and the file's
 * document. The block's index, chat message and conversation service are stored as editor user
 * data, so code holding only the editor can find them. Mouse enter and exit toggle the owning
 * panel's control panel, and a separate listener handles drag scrolling through the session
 * controller.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CopilotCodeBlockCopyPastePostProcessor
import com.github.cyvotia.chat.message.ScrollPaneDragScroller
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider

import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * All setup runs during construction, so every argument must be ready when the object is created;
 * codeBlockIndex follows a defaulted parameter, so callers that omit project must pass later
 * arguments by name.
 */
class CodeBlock(
    val codeBlockPanel: CodeBlockPanel,
    private val markdownPartial: Markdown.MarkdownPartial,
    private val project: Project = ProjectManager.getInstance().getBestProject(),
    private val codeBlockIndex: Int,
    private val controlPanelActionGroupId: String = "",
    private val chatMessage: ChatMessage,
    private val conversationService: ConversationService?,
) : JPanel(BorderLayout()) {
    /**
     * Editor-level keys; code that receives only the editor reads these to locate the block, its
     * message and its conversation.
     */
    companion object {
        val CODE_BLOCK_INDEX_KEY: Key<Int> = Key.create("copilot.chat.message.code.block.index")
        val CODE_BLOCK_CHAT_MESSAGE_KEY: Key<ChatMessage> = Key.create("copilot.chat.message.code.block.chat.message")
        val CODE_BLOCK_CONVERSATION_SERVICE_KEY: Key<ConversationService> = Key.create("copilot.chat.message.code.block.conversation.service")
    }

    /**
     * Returning false tells Swing that children may overlap, so painting does not assume each
     * child covers its own area exclusively.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = false

    /**
     * The fragment content becomes the text of an in-memory file that is never written to disk.
     */
    val file: LightVirtualFile = LightVirtualFile("", markdownPartial.content)
    /**
     * Resolved once at construction and assigned to the file inside the read action before the
     * language is determined.
     */
    private val fileType: FileType = FileTypeManager.getInstance().getFileTypeByFile(file)
    /**
     * Stays uninitialized if the project was disposed before construction; reading it in that case
     * throws UninitializedPropertyAccessException.
     */
    lateinit var editorTextField: EditorTextField

    init {
        initEditorTextField()
    }

    /**
     * Called only from init, so the editor is built exactly once per block.
     */
    private fun initEditorTextField() {
        // Exit early if project is already disposed
        if (project.isDisposed) return

        // File type, language and PSI lookups below need read access to the platform model.
        runReadAction {
            this.isOpaque = false
            file.fileType = fileType
            // The language chosen here decides which editor highlighting getEditorField sets up.
            file.language = LanguageUtils.determineLanguage(project, file, markdownPartial)

            editorTextField = EditorTextFieldProvider.getInstance().getEditorField(
                    file.language, this.project, listOf(
                    EditorCustomization {
                        it.settings.isLineNumbersShown = false
                        it.settings.isLineMarkerAreaShown = false
                        it.settings.isAutoCodeFoldingEnabled = false
                        it.settings.isUseSoftWraps = false
                        it.settings.isAnimatedScrolling = true
                        it.settings.isBlinkCaret = false
                        it.settings.isRightMarginShown = false
                        it.settings.isShowIntentionBulb = false
                        // Together with the hidden, disabled caret, this makes the block
                        // display-only.
                        it.isViewer = true
                        it.setCaretVisible(false)
                        it.setCaretEnabled(false)
                        it.scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                        // Horizontal scrolling appears only for long lines, while vertical
                        // scrolling inside the block is turned off.
                        it.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER

                        // Keeps incremental find from attaching to this editor.
                        it.putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
                        // We use following key to inform the code paste post processors that the pasted code belongs
                        // to copilot's code block, which already has language id
                        it.putUserData(CopilotCodeBlockCopyPastePostProcessor.COPILOT_CODE_BLOCK_DATA_KEY, true)
                        // we store may different code block info reference accessible on the editor level
                        it.putUserData(CODE_BLOCK_INDEX_KEY, codeBlockIndex)
                        it.putUserData(CODE_BLOCK_CHAT_MESSAGE_KEY, chatMessage)
                        it.putUserData(CODE_BLOCK_CONVERSATION_SERVICE_KEY, conversationService)
                        it.isRendererMode = false
                        val scheme = EditorColorsManager.getInstance().globalScheme
                        // The code block uses the read-only background color of the scheme
                        val readOnlyBg: Color? = scheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR)
                        val contentComponent = it.contentComponent
                        // A 6-pixel line in the same colour as the background acts as padding that
                        // blends with the block.
                        contentComponent.border =
                                BorderFactory.createLineBorder(readOnlyBg ?: scheme.defaultBackground, 6)
                        // Null whenever conversationService is null; both drag scrollers receive
                        // it as is.
                        val controller = conversationService?.sessionController

                        // One instance handles enter and exit, showing the owning panel's control
                        // panel on entry and hiding it on exit.
                        val compositeMouseListener = object : ScrollPaneDragScroller(contentComponent, controller) {
                            override fun mouseExited(e: MouseEvent?) {
                                this@CodeBlock.codeBlockPanel.controlPanel.isVisible = false
                                super.mouseEntered(e)
                            }

                            override fun mouseEntered(e: MouseEvent?) {
                                this@CodeBlock.codeBlockPanel.controlPanel.isVisible = true
                                super.mouseEntered(e)
                            }
                        }

                        // A second instance is registered only for motion events, so dragging is
                        // handled separately from the enter and exit handling.
                        it.contentComponent.addMouseMotionListener(
                            ScrollPaneDragScroller(
                                editorComponent = it.contentComponent,
                                sessionController = controller
                            )
                        )

                        it.contentComponent.addMouseListener(compositeMouseListener)
                        // no we need to make sure that we take the ScrollPane background, if not set we can fall back to the
                        // scheme's default background
                        val bgColor = (readOnlyBg ?: scheme.getDefaultBackground())
                        // The same colour goes to the scroll pane, editor, both scrollbars and the
                        // lower-right corner, so no differently coloured strip shows.
                        it.scrollPane.background = bgColor
                        it.backgroundColor = bgColor
                        it.colorsScheme = scheme
                        it.scrollPane.verticalScrollBar.background = it.backgroundColor
                        it.scrollPane.horizontalScrollBar.background = it.backgroundColor
                        // With the default empty id, the editor keeps its own context menu group.
                        if (this.controlPanelActionGroupId.isNotBlank()) {
                            it.contextMenuGroupId = this.controlPanelActionGroupId
                        }
                        //bottom right corner
                        it.scrollPane.getCorner("LOWER_RIGHT_CORNER").background = it.backgroundColor
                    }
                ))

            // When a view provider exists, the editor is switched to that file's document, so its
            // text comes from the virtual file; otherwise the provider's original document stays.
            val document = PsiManager.getInstance(this.project).findViewProvider(this.file)
            if (document != null) {
                val doc: Document? = document.document;
                editorTextField.setDocument(doc)
            }
            // Viewer mode is also set on the text field itself, and the field cannot take keyboard
            // focus.
            editorTextField.isViewer = true
            editorTextField.isFocusable = false
            this.add(editorTextField, BorderLayout.CENTER)
            // Copied once from the panel's preferred size at construction; later changes to that
            // panel do not update it.
            this.minimumSize = codeBlockPanel.preferredSize
            this.border = Style.Borders.codeBlockOuterBorder
        }
    }
}
