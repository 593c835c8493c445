package com.intellij.openapi.fileEditor.impl.text
// Stand-in for the IntelliJ Platform's TextEditorImpl: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

class TextEditorImpl(val project: Project, override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
    /**
     * A file with no document, such as a binary or unreadable one, gets a fresh empty document
     * that is never saved to it. The platform's text editor provider declines files it cannot show
     * as text.
     */
    private val document = FileDocumentManager.getInstance().getDocument(file)
        ?: EditorFactory.getInstance().createDocument("")
    override val editor: Editor = EditorFactory.getInstance().createEditor(document, project, file, !file.isWritable, EditorKind.MAIN_EDITOR)
        .also { (it as? com.intellij.openapi.editor.impl.EditorImpl)?.let(com.intellij.openapi.editor.impl.InspectionWidget::install) }
        .also { (it as? com.intellij.openapi.editor.ex.EditorEx)?.setContextMenuGroupId(com.intellij.openapi.actionSystem.IdeActions.GROUP_EDITOR_POPUP) }
    override val component: JComponent get() = editor.component
    override val preferredFocusedComponent: JComponent get() = editor.contentComponent
    override val name: String get() = "Text"
    override val isModified: Boolean get() = FileDocumentManager.getInstance().isDocumentUnsaved(document)
    override val isValid: Boolean get() = file.isValid && !editor.isDisposed
    override fun dispose() { if (!editor.isDisposed) EditorFactory.getInstance().releaseEditor(editor) }
}
