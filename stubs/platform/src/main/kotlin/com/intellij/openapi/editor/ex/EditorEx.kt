package com.intellij.openapi.editor.ex
// Stand-in for the IntelliJ Platform's EditorEx: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.border.Border

interface EditorEx : Editor {
    val scrollPane: JScrollPane
    val gutterComponentEx: EditorGutterComponentEx
    var backgroundColor: Color
    override var colorsScheme: EditorColorsScheme
    override var isViewer: Boolean
    override var isOneLineMode: Boolean
    override var virtualFile: VirtualFile?
    fun setFile(vFile: VirtualFile?) { virtualFile = vFile }
    fun setBorder(border: Border?)
    fun setCaretEnabled(enabled: Boolean)
    fun setCaretVisible(visible: Boolean)
    fun setContextMenuGroupId(groupId: String?)
    fun setHorizontalScrollbarVisible(visible: Boolean)
    fun setVerticalScrollbarVisible(visible: Boolean)
    fun setRendererMode(isRendererMode: Boolean)
    val isRendererMode: Boolean
    /** Whether the editor sits in a DialogWrapper (the host does not track it: false). */
    val isEmbeddedIntoDialogWrapper: Boolean get() = false
    fun setPlaceholder(text: CharSequence?)
    /**
     * This and the next three setters, and reinitSettings, do nothing here; the platform applies
     * them.
     */
    fun setShowPlaceholderWhenFocused(show: Boolean) {}
    fun setInsertMode(mode: Boolean) {}
    fun setColumnMode(mode: Boolean) {}
    fun setHighlighter(highlighter: Any?) {}
    /**
     * Permanent and ordinary header are one here; the platform's editor keeps them apart.
     */
    fun setPermanentHeaderComponent(component: JComponent?) { setHeaderComponent(component) }
    val permanentHeaderComponent: JComponent? get() = headerComponent
    val filteredDocumentMarkupModel: com.intellij.openapi.editor.markup.MarkupModel get() = markupModel
    fun getFontMetrics(fontType: Int): java.awt.FontMetrics
    fun reinitSettings() {}
}
