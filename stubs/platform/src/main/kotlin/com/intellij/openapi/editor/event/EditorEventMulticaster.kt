package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's EditorEventMulticaster: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable

/**
 * Unlike the platform's multicaster, this one has no methods for editor mouse-motion listeners.
 */
interface EditorEventMulticaster {
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
    fun addCaretListener(listener: CaretListener)
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
    fun removeCaretListener(listener: CaretListener)
    fun addSelectionListener(listener: SelectionListener)
    fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable)
    fun removeSelectionListener(listener: SelectionListener)
    fun addVisibleAreaListener(listener: VisibleAreaListener)
    fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable)
    fun removeVisibleAreaListener(listener: VisibleAreaListener)
    fun addEditorMouseListener(listener: EditorMouseListener)
    fun addEditorMouseListener(listener: EditorMouseListener, parentDisposable: Disposable)
    fun removeEditorMouseListener(listener: EditorMouseListener)
}
