package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's Editor: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import java.awt.geom.Point2D
import javax.swing.JComponent

interface Editor : UserDataHolder {
    val document: Document
    val isViewer: Boolean
    val component: JComponent
    val contentComponent: JComponent
    val selectionModel: SelectionModel
    val markupModel: MarkupModel
    val caretModel: CaretModel
    val scrollingModel: ScrollingModel
    val inlayModel: InlayModel
    val settings: EditorSettings
    val colorsScheme: EditorColorsScheme
    val lineHeight: Int
    /**
     * Ascent here is four fifths of the line height, so 20 gives 16, instead of coming from font
     * metrics as in the platform.
     */
    val ascent: Int get() = lineHeight * 4 / 5
    val project: Project?
    val virtualFile: VirtualFile? get() = null
    val isDisposed: Boolean
    val isOneLineMode: Boolean
    val isColumnMode: Boolean get() = false
    val isInsertMode: Boolean get() = true
    val editorKind: EditorKind
    val headerComponent: JComponent? get() = null
    fun setHeaderComponent(header: JComponent?)
    fun hasHeaderComponent(): Boolean = headerComponent != null
    fun logicalPositionToXY(pos: LogicalPosition): Point
    fun logicalPositionToOffset(pos: LogicalPosition): Int
    /**
     * Visual and logical positions map one to one here, so folding and soft wraps never shift them
     * as they do in the platform.
     */
    fun logicalToVisualPosition(logicalPos: LogicalPosition): VisualPosition = VisualPosition(logicalPos.line, logicalPos.column)
    fun visualToLogicalPosition(visiblePos: VisualPosition): LogicalPosition = LogicalPosition(visiblePos.line, visiblePos.column)
    fun visualPositionToXY(visible: VisualPosition): Point = logicalPositionToXY(visualToLogicalPosition(visible))
    fun visualPositionToPoint2D(pos: VisualPosition): Point2D = visualPositionToXY(pos)
    fun offsetToLogicalPosition(offset: Int): LogicalPosition
    fun offsetToVisualPosition(offset: Int): VisualPosition = logicalToVisualPosition(offsetToLogicalPosition(offset))
    fun offsetToXY(offset: Int): Point = logicalPositionToXY(offsetToLogicalPosition(offset))
    fun offsetToPoint2D(offset: Int): Point2D = offsetToXY(offset)
    fun xyToLogicalPosition(p: Point): LogicalPosition
    fun xyToVisualPosition(p: Point): VisualPosition = logicalToVisualPosition(xyToLogicalPosition(p))
    fun visualPositionToOffset(pos: VisualPosition): Int = logicalPositionToOffset(visualToLogicalPosition(pos))
    fun addEditorMouseListener(listener: EditorMouseListener)
    fun addEditorMouseListener(listener: EditorMouseListener, parentDisposable: com.intellij.openapi.Disposable)
    fun removeEditorMouseListener(listener: EditorMouseListener)
    fun addEditorMouseMotionListener(listener: EditorMouseMotionListener)
    fun addEditorMouseMotionListener(listener: EditorMouseMotionListener, parentDisposable: com.intellij.openapi.Disposable)
    fun removeEditorMouseMotionListener(listener: EditorMouseMotionListener)
}
