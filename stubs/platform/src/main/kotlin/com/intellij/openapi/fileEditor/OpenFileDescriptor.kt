package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's OpenFileDescriptor: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class OpenFileDescriptor private constructor(
    val project: Project, val file: VirtualFile, val line: Int, val column: Int, private val offsetArg: Int,
) {
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, -1, offset)
    constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)

    /**
     * This is always the offset passed at construction, or -1 for the line/column and file-only
     * forms. The platform's version returns the range marker's current start, so it follows edits.
     */
    val offset: Int get() = offsetArg

    /** A marker at the place the descriptor names in the file's document; null when it names only the file. */
    val rangeMarker: com.intellij.openapi.editor.RangeMarker? by lazy {
        if (line < 0 && offsetArg < 0) return@lazy null
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return@lazy null
        val at = if (line >= 0) {
            if (line < document.lineCount) (document.getLineStartOffset(line) + column.coerceAtLeast(0)).coerceAtMost(document.getLineEndOffset(line))
            else document.textLength
        } else offsetArg.coerceAtMost(document.textLength)
        document.createRangeMarker(at, at)
    }
    var isUseCurrentWindow: Boolean = false
    fun setUseCurrentWindow(value: Boolean): OpenFileDescriptor { isUseCurrentWindow = value; return this }

    fun navigate(requestFocus: Boolean) { FileEditorManager.getInstance(project).openEditor(this, requestFocus) }
    fun canNavigate(): Boolean = file.isValid
    fun canNavigateToSource(): Boolean = canNavigate()

    fun navigateIn(editor: Editor) {
        when {
            line >= 0 -> editor.caretModel.moveToLogicalPosition(LogicalPosition(line, column.coerceAtLeast(0)))
            offsetArg >= 0 -> editor.caretModel.moveToOffset(offsetArg.coerceAtMost(editor.document.textLength))
            else -> return
        }
        editor.selectionModel.removeSelection()
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
    }
}
