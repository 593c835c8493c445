package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's TextEditorWithPreview: a plain host implementation (shows the text editor only), not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

open class TextEditorWithPreview @JvmOverloads constructor(
    val textEditor: TextEditor, val previewEditor: FileEditor, private val editorName: String = "TextEditorWithPreview",
    private var layout: Layout = Layout.SHOW_EDITOR_AND_PREVIEW,
) : UserDataHolderBase(), TextEditor {
    override val editor: Editor get() = textEditor.editor
    override val component: JComponent get() = textEditor.component
    override val preferredFocusedComponent: JComponent? get() = textEditor.preferredFocusedComponent
    override val name: String get() = editorName
    override val file: VirtualFile? get() = textEditor.file
    override val isModified: Boolean get() = textEditor.isModified
    override val isValid: Boolean get() = textEditor.isValid
    /**
     * The layout is only stored here and changes nothing on screen, unlike the platform, which
     * switches the split view to match.
     */
    fun setLayout(layout: Layout) { this.layout = layout }
    fun getLayout(): Layout = layout
    override fun dispose() { textEditor.dispose(); previewEditor.dispose() }

    enum class Layout(val id: String) { SHOW_EDITOR("Editor only"), SHOW_PREVIEW("Preview only"), SHOW_EDITOR_AND_PREVIEW("Editor and Preview") }
}
