package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's EditorFactory: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

abstract class EditorFactory {
    abstract fun createDocument(text: CharSequence): Document
    abstract fun createEditor(document: Document): Editor
    abstract fun createEditor(document: Document, project: Project?): Editor
    abstract fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor
    abstract fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor
    abstract fun createEditor(document: Document, project: Project?, file: VirtualFile, isViewer: Boolean, kind: EditorKind): Editor
    abstract fun createViewer(document: Document): Editor
    abstract fun createViewer(document: Document, project: Project?): Editor
    abstract fun createViewer(document: Document, project: Project?, kind: EditorKind): Editor
    abstract fun releaseEditor(editor: Editor)
    abstract fun getEditors(document: Document): Array<Editor>
    abstract fun getEditors(document: Document, project: Project?): Array<Editor>
    abstract val allEditors: Array<Editor>
    abstract fun editors(document: Document, project: Project?): java.util.stream.Stream<Editor>
    abstract fun addEditorFactoryListener(listener: EditorFactoryListener)
    abstract fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable)
    abstract fun removeEditorFactoryListener(listener: EditorFactoryListener)
    abstract val eventMulticaster: EditorEventMulticaster
    abstract fun refreshAllEditors()

    /** Host: the multicaster implementation (fire methods are used by the host editor). */
    internal abstract fun multicaster(): Multicaster

    internal class Multicaster : EditorEventMulticaster {
        private val doc = CopyOnWriteArrayList<DocumentListener>()
        private val caret = CopyOnWriteArrayList<CaretListener>()
        private val sel = CopyOnWriteArrayList<SelectionListener>()
        private val area = CopyOnWriteArrayList<VisibleAreaListener>()
        private val mouse = CopyOnWriteArrayList<EditorMouseListener>()
        private fun <T> reg(list: MutableList<T>, l: T, d: Disposable) {
            list += l; Disposer.register(d, object : Disposable { override fun dispose() { list -= l } })
        }
        val documentListener = object : DocumentListener {
            override fun beforeDocumentChange(event: DocumentEvent) { doc.forEach { it.beforeDocumentChange(event) } }
            override fun documentChanged(event: DocumentEvent) { doc.forEach { it.documentChanged(event) } }
        }
        val areaListener = VisibleAreaListener { e -> area.forEach { it.visibleAreaChanged(e) } }
        /**
         * Only press, click and release reach registered mouse listeners here, while the platform
         * multicaster also passes on enter and exit events.
         */
        val mouseListener = object : EditorMouseListener {
            override fun mousePressed(event: EditorMouseEvent) { mouse.forEach { it.mousePressed(event) } }
            override fun mouseClicked(event: EditorMouseEvent) { mouse.forEach { it.mouseClicked(event) } }
            override fun mouseReleased(event: EditorMouseEvent) { mouse.forEach { it.mouseReleased(event) } }
        }
        fun fireCaret(e: CaretEvent) = caret.forEach { it.caretPositionChanged(e) }
        fun fireSelection(e: SelectionEvent) = sel.forEach { it.selectionChanged(e) }
        override fun addDocumentListener(listener: DocumentListener) { doc += listener }
        override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) = reg(doc, listener, parentDisposable)
        override fun removeDocumentListener(listener: DocumentListener) { doc -= listener }
        override fun addCaretListener(listener: CaretListener) { caret += listener }
        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) = reg(caret, listener, parentDisposable)
        override fun removeCaretListener(listener: CaretListener) { caret -= listener }
        override fun addSelectionListener(listener: SelectionListener) { sel += listener }
        override fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) = reg(sel, listener, parentDisposable)
        override fun removeSelectionListener(listener: SelectionListener) { sel -= listener }
        override fun addVisibleAreaListener(listener: VisibleAreaListener) { area += listener }
        override fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable) = reg(area, listener, parentDisposable)
        override fun removeVisibleAreaListener(listener: VisibleAreaListener) { area -= listener }
        override fun addEditorMouseListener(listener: EditorMouseListener) { mouse += listener }
        override fun addEditorMouseListener(listener: EditorMouseListener, parentDisposable: Disposable) = reg(mouse, listener, parentDisposable)
        override fun removeEditorMouseListener(listener: EditorMouseListener) { mouse -= listener }
    }

    private class Impl : EditorFactory() {
        private val editors = CopyOnWriteArrayList<EditorImpl>()
        private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()
        private val multicaster = Multicaster()
        override fun multicaster(): Multicaster = multicaster
        override val eventMulticaster: EditorEventMulticaster get() = multicaster

        override fun createDocument(text: CharSequence): Document = DocumentImpl(text)
        override fun createEditor(document: Document): Editor = create(document, null, null, false, EditorKind.UNTYPED)
        override fun createEditor(document: Document, project: Project?): Editor = create(document, project, null, false, EditorKind.UNTYPED)
        override fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, null, false, kind)
        override fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor = create(document, project, file, isViewer, EditorKind.UNTYPED)
        override fun createEditor(document: Document, project: Project?, file: VirtualFile, isViewer: Boolean, kind: EditorKind): Editor = create(document, project, file, isViewer, kind)
        override fun createViewer(document: Document): Editor = create(document, null, null, true, EditorKind.UNTYPED)
        override fun createViewer(document: Document, project: Project?): Editor = create(document, project, null, true, EditorKind.UNTYPED)
        override fun createViewer(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, null, true, kind)

        private fun create(document: Document, project: Project?, file: VirtualFile?, viewer: Boolean, kind: EditorKind): Editor {
            val editor = EditorImpl(document, project, kind, viewer)
            editor.virtualFile = file ?: com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)
            document.addDocumentListener(multicaster.documentListener, editor.disposable)
            editor.scrollingModel.addVisibleAreaListener(multicaster.areaListener)
            editor.addEditorMouseListener(multicaster.mouseListener)
            editors += editor
            try { com.intellij.codeInsight.inline.completion.InlineCompletion.install(editor) } catch (e: Throwable) {
                com.intellij.openapi.diagnostic.Logger.getInstance(EditorFactory::class.java).warn("inline completion install failed", e)
            }
            com.intellij.codeInsight.daemon.impl.HostEditorPasses.install(editor)
            val event = com.intellij.openapi.editor.event.EditorFactoryEvent(this, editor)
            for (l in allListeners()) try { l.editorCreated(event) } catch (e: Throwable) {
                if (e is com.intellij.openapi.progress.ProcessCanceledException) throw e
                com.intellij.openapi.diagnostic.Logger.getInstance(EditorFactory::class.java).error(e)
            }
            return editor
        }

        private fun allListeners(): List<EditorFactoryListener> = listeners + EditorFactoryHooks.extensionListeners()

        override fun releaseEditor(editor: Editor) {
            val impl = editor as? EditorImpl ?: return
            if (!editors.remove(impl)) return
            val event = com.intellij.openapi.editor.event.EditorFactoryEvent(this, editor)
            for (l in allListeners()) try { l.editorReleased(event) } catch (e: Throwable) {
                if (e is com.intellij.openapi.progress.ProcessCanceledException) throw e
                com.intellij.openapi.diagnostic.Logger.getInstance(EditorFactory::class.java).error(e)
            }
            com.intellij.codeInsight.inline.completion.InlineCompletion.remove(editor)
            impl.release()
        }
        override fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()
        override fun getEditors(document: Document, project: Project?): Array<Editor> =
            editors.filter { it.document === document && (project == null || it.project == project) }.toTypedArray()
        override val allEditors: Array<Editor> get() = editors.toTypedArray()
        override fun editors(document: Document, project: Project?): java.util.stream.Stream<Editor> = getEditors(document, project).toList().stream()
        override fun addEditorFactoryListener(listener: EditorFactoryListener) { listeners += listener }
        override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
            listeners += listener; Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners -= listener } })
        }
        override fun removeEditorFactoryListener(listener: EditorFactoryListener) { listeners -= listener }
        /**
         * Only repaints each text area here, while the platform also reinitializes each editor's
         * settings.
         */
        override fun refreshAllEditors() { editors.forEach { it.textArea.repaint() } }
    }

    companion object {
        /**
         * The factory is a lazily built process-wide singleton here, whereas the platform gets it
         * as an application service.
         */
        private val theInstance: EditorFactory by lazy { Impl() }
        @JvmStatic fun getInstance(): EditorFactory = theInstance
    }
}
