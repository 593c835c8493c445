// Stand-in for the IntelliJ Platform's EditorTextField: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import javax.swing.JPanel

/**
 * A panel holding an editor over a [Document]: the editor is made (through [EditorFactory]) when
 * the field is added to a shown hierarchy, gets the field's customizations, and is released when
 * the field is removed.
 */
open class EditorTextField @JvmOverloads constructor(
    document: Document? = null,
    private val project: Project? = null,
    val fileType: FileType? = null,
    isViewer: Boolean = false,
    oneLineMode: Boolean = true,
) : JPanel(BorderLayout()) {
    constructor(text: String) : this(EditorFactory.getInstance().createDocument(text))
    constructor(text: String, project: Project?, fileType: FileType?) : this(EditorFactory.getInstance().createDocument(text), project, fileType)

    private var doc: Document = document ?: EditorFactory.getInstance().createDocument("")
    private var viewer = isViewer
    private var oneLine = oneLineMode
    private var myEditor: EditorEx? = null
    private val customizations = ArrayList<(EditorEx) -> Unit>()
    private val documentListeners = ArrayList<DocumentListener>()
    private var bgColor: Color? = null

    init { isOpaque = false }

    /** The shown document (never null when read; assigning null puts in a new empty document). */
    var document: Document?
        get() = doc
        set(value) {
            if (value === doc) return
            documentListeners.forEach { doc.removeDocumentListener(it) }
            doc = value ?: EditorFactory.getInstance().createDocument("")
            documentListeners.forEach { doc.addDocumentListener(it) }
            if (myEditor != null) { releaseEditor(); createEditor() }
        }

    /** The editor, or null while the field is not shown. */
    val editor: EditorEx? get() = myEditor

    fun getEditor(initialize: Boolean): EditorEx? {
        if (initialize && myEditor == null) createEditor()
        return myEditor
    }

    var text: String
        get() = doc.text
        set(value) {
            val run = Runnable { doc.setText(value) }
            WriteCommandAction.runWriteCommandAction(project, run)
        }

    var isViewer: Boolean
        get() = viewer
        @JvmName("setViewerProperty") set(value) { viewer = value; myEditor?.isViewer = value }
    fun setViewer(isViewer: Boolean) { this.isViewer = isViewer }

    fun setOneLineMode(oneLineMode: Boolean) { oneLine = oneLineMode; myEditor?.isOneLineMode = oneLineMode }
    val isOneLineMode: Boolean get() = oneLine

    /** Runs [provider] on the editor now (if made) and on each editor made later. */
    fun addSettingsProvider(provider: (EditorEx) -> Unit) {
        customizations += provider
        myEditor?.let(provider)
    }

    fun addDocumentListener(listener: DocumentListener) { documentListeners += listener; doc.addDocumentListener(listener) }
    fun removeDocumentListener(listener: DocumentListener) { documentListeners -= listener; doc.removeDocumentListener(listener) }

    override fun setBackground(bg: Color?) {
        super.setBackground(bg)
        bgColor = bg
        if (bg != null) myEditor?.backgroundColor = bg
    }

    private fun createEditor() {
        val e = EditorFactory.getInstance().createEditor(doc, project, null, viewer) as EditorEx
        e.isOneLineMode = oneLine
        bgColor?.let { e.backgroundColor = it }
        for (c in customizations) {
            try { c(e) } catch (t: Exception) {
                com.intellij.openapi.diagnostic.Logger.getInstance(EditorTextField::class.java).warn("editor customization failed", t)
            }
        }
        myEditor = e
        add(e.component, BorderLayout.CENTER)
        revalidate(); repaint()
    }

    private fun releaseEditor() {
        val e = myEditor ?: return
        myEditor = null
        remove(e.component)
        EditorFactory.getInstance().releaseEditor(e)
    }

    override fun addNotify() {
        super.addNotify()
        if (myEditor == null) createEditor()
    }

    override fun removeNotify() {
        super.removeNotify()
        releaseEditor()
    }

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        myEditor?.let { return it.component.preferredSize }
        val fm = getFontMetrics(font)
        val lines = doc.text.count { it == '\n' } + 1
        val w = doc.text.lineSequence().maxOfOrNull { fm.stringWidth(it) } ?: 0
        return Dimension(w + 8, lines * fm.height + 4)
    }

    override fun requestFocus() { myEditor?.contentComponent?.requestFocus() ?: super.requestFocus() }
    override fun requestFocusInWindow(): Boolean = myEditor?.contentComponent?.requestFocusInWindow() ?: super.requestFocusInWindow()
}
