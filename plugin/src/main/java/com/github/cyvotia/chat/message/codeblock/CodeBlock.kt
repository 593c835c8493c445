/*
 * Shows one code snippet from a chat message as a read-only IntelliJ editor with no caret, inside
 * a transparent panel. The snippet text goes into an in-memory LightVirtualFile. Its file type and
 * chosen language decide which editor language the field uses. An EditorCustomization sets up the
 * EditorEx as a viewer and paints it in the read-only background color. It also attaches the block
 * index, message and conversation service as user data, under the companion keys, for code that
 * only holds the editor. Mouse handlers on the editor content show and hide the owning
 * CodeBlockPanel's control panel.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CopilotCodeBlockCopyPastePostProcessor
import com.github.cyvotia.chat.message.ScrollPaneDragScroller
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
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
 * CodeBlockPanel builds this block before it assigns its controlPanel field, so
 * codeBlockPanel.controlPanel is read only inside mouse handlers, never during construction.
 */
class CodeBlock(
    codeBlockPanel: CodeBlockPanel,
    markdownPartial: Markdown.MarkdownPartial,
    project: Project = ProjectManager.getInstance().getBestProject(),
    codeBlockIndex: Int,
    controlPanelActionGroupId: String = "",
    chatMessage: ChatMessage,
    conversationService: ConversationService?
) : JPanel(BorderLayout()) {
    val file: LightVirtualFile = LightVirtualFile("", markdownPartial.content)
    private val fileType: FileType = FileTypeManager.getInstance().getFileTypeByFile(file)
    val editorTextField: EditorTextField

    init {
        isOpaque = false
        file.fileType = fileType
        // The language must be set here, because file.language is read again on the next statement
        // to pick the editor field's language.
        file.language = LanguageUtils.determineLanguage(project, file, markdownPartial)

        // The customization gets the underlying EditorEx when the field creates its editor, and
        // all of the viewer setup below happens there.
        editorTextField = EditorTextFieldProvider.getInstance().getEditorField(file.language, project, listOf(
            EditorCustomization
            { editorEx ->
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
                editorEx.isViewer = true
                editorEx.setCaretVisible(false)
                editorEx.setCaretEnabled(false)
                editorEx.scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                // Soft wraps are off, so long lines scroll sideways with a horizontal bar; the
                // vertical bar is never shown.
                editorEx.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                editorEx.putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
                editorEx.putUserData(CopilotCodeBlockCopyPastePostProcessor.COPILOT_CODE_BLOCK_DATA_KEY, true)
                // The index, message and conversation service stored here can be read back from
                // the editor with the companion keys; conversationService may be stored as null.
                editorEx.putUserData(CODE_BLOCK_INDEX_KEY, codeBlockIndex)
                editorEx.putUserData(CODE_BLOCK_CHAT_MESSAGE_KEY, chatMessage)
                editorEx.putUserData(CODE_BLOCK_CONVERSATION_SERVICE_KEY, conversationService)
                editorEx.setRendererMode(false)

                val scheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
                val readOnlyBackground: Color? = scheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR)

                // This 6-pixel line border uses the background color, so it works as padding; the
                // default background is the fallback when the scheme has no read-only color.
                editorEx.contentComponent.border = BorderFactory.createLineBorder(readOnlyBackground ?: scheme.defaultBackground, 6)

                // Entering the editor content shows the panel's control panel and exiting hides
                // it; both handlers then call the superclass's mouseEntered.
                val compositeMouseListener = object : ScrollPaneDragScroller(
                    editorEx.contentComponent,
                    conversationService?.sessionController
                ) {
                    override fun mouseExited(e: MouseEvent?) {
                        codeBlockPanel.controlPanel.isVisible = false
                        super.mouseEntered(e)
                    }

                    override fun mouseEntered(e: MouseEvent?) {
                        codeBlockPanel.controlPanel.isVisible = true
                        super.mouseEntered(e)
                    }
                }

                // This is a second ScrollPaneDragScroller that handles only motion events; the
                // anonymous one above is registered for button and enter/exit events.
                editorEx.contentComponent.addMouseMotionListener(
                    ScrollPaneDragScroller(
                        editorEx.contentComponent,
                        conversationService?.sessionController
                    )
                )
                editorEx.contentComponent.addMouseListener(compositeMouseListener)

                // Keep the scroll pane, the scroll bars and the editor on the same background
                editorEx.scrollPane.background = readOnlyBackground ?: scheme.defaultBackground
                editorEx.backgroundColor = readOnlyBackground ?: scheme.defaultBackground
                editorEx.colorsScheme = scheme
                editorEx.scrollPane.verticalScrollBar.background = editorEx.backgroundColor
                editorEx.scrollPane.horizontalScrollBar.background = editorEx.backgroundColor

                // A blank id leaves the editor's default context menu; CodeBlockPanel always
                // passes "turnId-index", which contains a hyphen and so is never blank.
                if (controlPanelActionGroupId.isNotBlank()) {
                    editorEx.setContextMenuGroupId(controlPanelActionGroupId)
                }

                // The corner between the two scroll bars is repainted too, so no patch of another
                // color shows there.
                editorEx.scrollPane.getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER).background =
                    editorEx.backgroundColor
            }
        ))

        // When PSI gives a view provider for the file, the field shows that provider's document;
        // otherwise it keeps the document it was created with.
        PsiManager.getInstance(project).findViewProvider(file)?.let {
            editorTextField.document = it.document
        }

        editorTextField.apply {
            isViewer = true
            isFocusable = false
        }

        add(editorTextField, BorderLayout.CENTER)

        minimumSize = codeBlockPanel.preferredSize
        border = Style.Borders.CodeBlockOuterBorder
    }

    /**
     * Returning false tells Swing that children may overlap, so a repaint paints all of the
     * overlapping children.
     */
    override fun isOptimizedDrawingEnabled() = false

    companion object {
        /**
         * Each key is made once, in the companion object, so the code that writes these values and
         * the code that reads them share the same Key instances.
         */
        val CODE_BLOCK_INDEX_KEY: Key<Int> = Key.create("copilot.chat.message.code.block.index")
        val CODE_BLOCK_CHAT_MESSAGE_KEY: Key<ChatMessage> = Key.create("copilot.chat.message.code.block.chat.message")
        val CODE_BLOCK_CONVERSATION_SERVICE_KEY: Key<ConversationService> =
            Key.create("copilot.chat.message.code.block.conversation.service")
    }
}
