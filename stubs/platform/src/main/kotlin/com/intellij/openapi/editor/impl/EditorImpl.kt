package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's EditorImpl: a plain host editor over a Swing JTextArea bound two-way to a Document,
// not the real platform. Typing goes through the Document (a DocumentFilter redirects Swing edits), so DocumentListeners fire.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.*
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*
import javax.swing.border.Border
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

open class EditorImpl(
    override val document: Document,
    override val project: Project?,
    override val editorKind: EditorKind = EditorKind.UNTYPED,
    viewer: Boolean = false,
) : UserDataHolderBase(), EditorEx {
    val textArea: EditorComponentImpl = EditorComponentImpl(this)
    override val scrollPane: JScrollPane = com.intellij.ui.components.JBScrollPane(textArea)
    private val gutter = LineNumberGutter()
    private val root = JPanel(BorderLayout())
    private var header: JComponent? = null
    private var syncing = false
    private var disposed = false
    private val mouseListeners = CopyOnWriteArrayList<EditorMouseListener>()
    private val mouseMotionListeners = CopyOnWriteArrayList<EditorMouseMotionListener>()
    private var placeholder: CharSequence? = null
    private var rendererMode = false
    private var menuGroupId: String? = com.intellij.openapi.actionSystem.IdeActions.GROUP_BASIC_EDITOR_POPUP
    val disposable: Disposable = Disposer.newDisposable("EditorImpl")
    /** True while a keystroke typed into this editor changes its document (the inline completion loop listens for it). */
    @Volatile var isTypingNow: Boolean = false
        private set

    override val settings: SettingsImpl = SettingsImpl()
    /** A background set through [backgroundColor] outlasts later scheme changes, as on the platform. */
    private var forcedBackground: Color? = null
    override var colorsScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
        set(value) { field = value; applyScheme() }
    override var virtualFile: VirtualFile? = null
    override var isViewer: Boolean = viewer
        set(value) { field = value; textArea.isEditable = !value }
    /**
     * Setting this only stores the flag; the platform's one-line editor also changes its layout
     * and key handling.
     */
    override var isOneLineMode: Boolean = false
    override val isDisposed: Boolean get() = disposed
    override val isRendererMode: Boolean get() = rendererMode

    override val caretModel: CaretModelImpl = CaretModelImpl()
    override val selectionModel: SelectionModelImpl = SelectionModelImpl()
    override val scrollingModel: ScrollingModelImpl = ScrollingModelImpl()
    override val inlayModel: InlayModelImpl = InlayModelImpl(this)
    override val markupModel: MarkupModelImpl = MarkupModelImpl(document)
    private val documentMarkup: MarkupModelImpl get() = DocumentMarkupModel.forDocument(document, project, true) as MarkupModelImpl

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            onEdt { applyToSwing(event) }
        }
    }

    init {
        textArea.text = document.text
        textArea.isEditable = !viewer && document.isWritable
        textArea.lineWrap = false
        // Tab width stays 4 whatever the settings say; the platform's editor takes it from its
        // settings.
        textArea.tabSize = 4
        applyScheme()
        (textArea.document as AbstractDocument).documentFilter = RedirectingFilter()
        document.addDocumentListener(documentListener)
        textArea.caret.addChangeListener { caretModel.fireMoved(); selectionModel.fireIfChanged() }
        scrollPane.viewport.addChangeListener { scrollingModel.fireVisibleArea() }
        scrollPane.setRowHeaderView(gutter)
        settings.onChange = { gutter.isVisible = settings.isLineNumbersShown; scrollPane.rowHeader.isVisible = gutter.isVisible; textArea.lineWrap = settings.isUseSoftWraps; root.revalidate() }
        root.add(scrollPane, BorderLayout.CENTER)
        val mouse = object : MouseAdapter() {
            private fun ev(e: MouseEvent) = EditorMouseEvent(this@EditorImpl, e, textArea.viewToModel2D(e.point).coerceIn(0, document.textLength))
            override fun mousePressed(e: MouseEvent) { val v = ev(e); mouseListeners.forEach { it.mousePressed(v) }; if (e.isPopupTrigger) showContextMenu(e) }
            override fun mouseClicked(e: MouseEvent) { val v = ev(e); mouseListeners.forEach { it.mouseClicked(v) } }
            override fun mouseReleased(e: MouseEvent) { val v = ev(e); mouseListeners.forEach { it.mouseReleased(v) }; if (e.isPopupTrigger) showContextMenu(e) }
            override fun mouseEntered(e: MouseEvent) { val v = ev(e); mouseListeners.forEach { it.mouseEntered(v) } }
            override fun mouseExited(e: MouseEvent) { val v = ev(e); mouseListeners.forEach { it.mouseExited(v) } }
            override fun mouseMoved(e: MouseEvent) { val v = ev(e); mouseMotionListeners.forEach { it.mouseMoved(v) } }
            override fun mouseDragged(e: MouseEvent) { val v = ev(e); mouseMotionListeners.forEach { it.mouseDragged(v) } }
        }
        textArea.addMouseListener(mouse)
        textArea.addMouseMotionListener(mouse)
        textArea.putClientProperty(EditorImpl::class.java, this)
    }

    /** A right click shows the editor's context menu group; outside the selection it first moves the caret there. */
    private fun showContextMenu(e: MouseEvent) {
        val groupId = menuGroupId ?: return
        val offset = textArea.viewToModel2D(e.point).coerceIn(0, document.textLength)
        if (!selectionModel.hasSelection() || offset !in selectionModel.selectionStart..selectionModel.selectionEnd) textArea.caretPosition = offset
        com.intellij.openapi.actionSystem.impl.MenuBuilder.showPopup(groupId, com.intellij.openapi.actionSystem.ActionPlaces.EDITOR_POPUP, textArea, e.x, e.y)
    }

    private fun applyScheme() {
        textArea.font = colorsScheme.getFont(EditorFontType.PLAIN)
        textArea.background = forcedBackground ?: colorsScheme.defaultBackground
        textArea.foreground = colorsScheme.defaultForeground
        textArea.caretColor = colorsScheme.getColor(EditorColors.CARET_COLOR) ?: colorsScheme.defaultForeground
        colorsScheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)?.let { textArea.selectionColor = it }
        gutter.font = textArea.font
        textArea.repaint()
    }

    private fun onEdt(block: () -> Unit) { if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block) }

    /** Applies a change of the Document to the Swing model (bypassing the redirecting filter). */
    private fun applyToSwing(event: DocumentEvent) {
        if (disposed) return
        syncing = true
        try {
            val swingDoc = textArea.document
            val expected = document.text
            val offset = event.offset
            if (swingDoc.length == expected.length - event.newLength + event.oldLength && offset + event.oldLength <= swingDoc.length) {
                if (event.oldLength > 0) swingDoc.remove(offset, event.oldLength)
                if (event.newLength > 0) swingDoc.insertString(offset, event.newFragment.toString(), null)
            }
            if (swingDoc.getText(0, swingDoc.length) != expected) {
                val caret = textArea.caretPosition
                textArea.text = expected
                textArea.caretPosition = caret.coerceIn(0, expected.length)
            }
        } finally { syncing = false }
        gutter.revalidate(); gutter.repaint(); textArea.repaint()
    }

    /** Swing edits (typing, paste) are sent to the Document; its listener then updates the Swing model. */
    private inner class RedirectingFilter : DocumentFilter() {
        override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) =
            if (syncing) super.insertString(fb, offset, string, attr) else edit(offset, offset, string ?: "")
        override fun remove(fb: FilterBypass, offset: Int, length: Int) =
            if (syncing) super.remove(fb, offset, length) else edit(offset, offset + length, "")
        override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
            if (syncing) super.replace(fb, offset, length, text, attrs) else edit(offset, offset + length, text ?: "")
        private fun edit(start: Int, end: Int, text: String) {
            if (!document.isWritable || isViewer) return
            val run = Runnable { document.replaceString(start, end, text) }
            val cp = try { com.intellij.openapi.command.CommandProcessor.getInstance() } catch (e: Throwable) { null }
            val app = com.intellij.openapi.application.ApplicationManager.getApplicationOrNull()
            val write = Runnable { if (app != null) app.runWriteAction(run) else run.run() }
            isTypingNow = true
            try { if (cp != null) cp.executeCommand(project, write, "Typing", null) else write.run() } finally { isTypingNow = false }
            textArea.caretPosition = (start + text.length).coerceIn(0, textArea.document.length)
        }
    }

    override val component: JComponent get() = root
    override val contentComponent: JComponent get() = textArea
    override val gutterComponentEx: com.intellij.openapi.editor.ex.EditorGutterComponentEx get() = gutter
    override var backgroundColor: Color
        get() = textArea.background
        set(value) { forcedBackground = value; textArea.background = value }
    /**
     * The scheme's line spacing is not applied; the platform's line height includes it, so a
     * 15-pixel font at spacing 1.2 gives 18 pixels there but 15 here.
     */
    override val lineHeight: Int get() = textArea.getFontMetrics(textArea.font).height
    override val ascent: Int get() = textArea.getFontMetrics(textArea.font).ascent
    override val headerComponent: JComponent? get() = header
    override fun setHeaderComponent(header: JComponent?) {
        this.header?.let { root.remove(it) }
        this.header = header
        if (header != null) root.add(header, BorderLayout.NORTH)
        root.revalidate()
    }
    override fun getFontMetrics(fontType: Int): FontMetrics = textArea.getFontMetrics(textArea.font.deriveFont(fontType))
    fun getFontMetrics(): FontMetrics = textArea.getFontMetrics(textArea.font)

    override fun logicalPositionToOffset(pos: LogicalPosition): Int {
        if (document.textLength == 0) return 0
        val line = pos.line.coerceIn(0, document.lineCount - 1)
        val start = document.getLineStartOffset(line)
        return (start + pos.column).coerceAtMost(document.getLineEndOffset(line))
    }
    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val o = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(o)
        return LogicalPosition(line, o - document.getLineStartOffset(line))
    }
    override fun logicalPositionToXY(pos: LogicalPosition): Point {
        val offset = logicalPositionToOffset(pos)
        val r = try { textArea.modelToView2D(offset.coerceAtMost(textArea.document.length)) } catch (e: Exception) { null }
        val extra = pos.column - offsetToLogicalPosition(offset).column
        val cw = textArea.getFontMetrics(textArea.font).charWidth(' ')
        return if (r == null) Point(0, pos.line * lineHeight) else Point(r.x.toInt() + extra.coerceAtLeast(0) * cw, r.y.toInt())
    }
    override fun xyToLogicalPosition(p: Point): LogicalPosition = offsetToLogicalPosition(textArea.viewToModel2D(p))

    override fun addEditorMouseListener(listener: EditorMouseListener) { mouseListeners += listener }
    override fun addEditorMouseListener(listener: EditorMouseListener, parentDisposable: Disposable) {
        mouseListeners += listener; Disposer.register(parentDisposable, object : Disposable { override fun dispose() { mouseListeners -= listener } })
    }
    override fun removeEditorMouseListener(listener: EditorMouseListener) { mouseListeners -= listener }
    override fun addEditorMouseMotionListener(listener: EditorMouseMotionListener) { mouseMotionListeners += listener }
    override fun addEditorMouseMotionListener(listener: EditorMouseMotionListener, parentDisposable: Disposable) {
        mouseMotionListeners += listener; Disposer.register(parentDisposable, object : Disposable { override fun dispose() { mouseMotionListeners -= listener } })
    }
    override fun removeEditorMouseMotionListener(listener: EditorMouseMotionListener) { mouseMotionListeners -= listener }

    override fun setBorder(border: Border?) { scrollPane.border = border }
    override fun setCaretEnabled(enabled: Boolean) { textArea.caret.isVisible = enabled; if (!enabled) textArea.caret.isSelectionVisible = true }
    override fun setCaretVisible(visible: Boolean) { textArea.caret.isVisible = visible }
    override fun setContextMenuGroupId(groupId: String?) { menuGroupId = groupId }
    val contextMenuGroupId: String? get() = menuGroupId
    override fun setHorizontalScrollbarVisible(visible: Boolean) {
        scrollPane.horizontalScrollBarPolicy = if (visible) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
    override fun setVerticalScrollbarVisible(visible: Boolean) {
        scrollPane.verticalScrollBarPolicy = if (visible) ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED else ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
    }
    override fun setRendererMode(isRendererMode: Boolean) { rendererMode = isRendererMode; if (isRendererMode) { isViewer = true; setCaretEnabled(false) } }
    override fun setPlaceholder(text: CharSequence?) { placeholder = text; textArea.repaint() }

    /** Host: releases the editor (called by EditorFactory.releaseEditor). */
    fun release() {
        if (disposed) return
        disposed = true
        document.removeDocumentListener(documentListener)
        inlayModel.disposeAll()
        Disposer.dispose(disposable)
    }

    // ---- painting ----
    internal fun paintBackgroundHighlighters(g: Graphics2D) {
        val all = (documentMarkup.allHighlighters.asList() + markupModel.allHighlighters.asList()).sortedBy { it.layer }
        for (h in all) {
            if (!h.isValid) continue
            val attrs = h.getTextAttributes(colorsScheme) ?: continue
            // Only the background colour of a highlighter's attributes is painted; foreground,
            // font style and effects such as underlines or wave lines are not, unlike on the
            // platform.
            val bg = attrs.backgroundColor ?: continue
            g.color = bg
            val len = textArea.document.length
            val s = h.startOffset.coerceIn(0, len); val e = h.endOffset.coerceIn(0, len)
            try {
                if (h.targetArea == HighlighterTargetArea.LINES_IN_RANGE) {
                    val r1 = textArea.modelToView2D(s); val r2 = textArea.modelToView2D(e)
                    g.fillRect(0, r1.y.toInt(), textArea.width, (r2.y + r2.height - r1.y).toInt())
                } else {
                    val r1 = textArea.modelToView2D(s); val r2 = textArea.modelToView2D(e)
                    if (r1.y == r2.y) g.fillRect(r1.x.toInt(), r1.y.toInt(), (r2.x - r1.x).toInt().coerceAtLeast(1), r1.height.toInt())
                    else {
                        g.fillRect(r1.x.toInt(), r1.y.toInt(), textArea.width, r1.height.toInt())
                        g.fillRect(0, (r1.y + r1.height).toInt(), textArea.width, (r2.y - r1.y - r1.height).toInt())
                        g.fillRect(0, r2.y.toInt(), r2.x.toInt(), r2.height.toInt())
                    }
                }
            } catch (_: Exception) {}
        }
        h@ for (h in all) { val r = h.customRenderer ?: continue@h; try { r.paint(this, h, g) } catch (_: Exception) {} }
    }

    internal fun paintInlays(g: Graphics) {
        // The placeholder shows whenever the text is empty, even while focused; the platform's
        // editor hides it on focus unless setShowPlaceholderWhenFocused is on, which is ignored
        // here.
        if (placeholder != null && document.textLength == 0) {
            g.color = Color.GRAY; g.font = textArea.font
            g.drawString(placeholder.toString(), textArea.insets.left + 2, textArea.insets.top + ascent)
        }
        for (inlay in inlayModel.allInlays()) {
            val b = inlay.bounds ?: continue
            // Every inlay is painted with the same grey italic attributes, not ones taken from the
            // colour scheme.
            val attrs = TextAttributes(Color.GRAY, null, null, null, Font.ITALIC)
            val g2 = g.create() as Graphics2D
            try { inlay.renderer.paint(inlay, g2, b as java.awt.geom.Rectangle2D, attrs) } catch (e: Exception) {
                com.intellij.openapi.diagnostic.Logger.getInstance(EditorImpl::class.java).warn("Inlay painting failed", e)
            } finally { g2.dispose() }
        }
    }

    override fun toString(): String = "EditorImpl[${virtualFile?.path ?: "no file"}]"

    // ---- models ----
    inner class CaretImpl : UserDataHolderBase(), Caret {
        override val editor: Editor get() = this@EditorImpl
        override val caretModel: CaretModel get() = this@EditorImpl.caretModel
        override val isValid: Boolean get() = !disposed
        override val offset: Int get() = textArea.caretPosition.coerceIn(0, document.textLength)
        override val logicalPosition: LogicalPosition get() = offsetToLogicalPosition(offset)
        override val visualPosition: VisualPosition get() = logicalToVisualPosition(logicalPosition)
        /**
         * locateBeforeSoftWrap is ignored here.
         */
        override fun moveToOffset(offset: Int, locateBeforeSoftWrap: Boolean) {
            val o = offset.coerceIn(0, document.textLength)
            onEdtNow { textArea.caretPosition = o.coerceAtMost(textArea.document.length) }
        }
        override fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(logicalPositionToOffset(pos))
        /**
         * withSelection and scrollToCaret are ignored: the caret only moves, while the platform's
         * caret extends the selection or scrolls when asked.
         */
        override fun moveCaretRelatively(columnShift: Int, lineShift: Int, withSelection: Boolean, scrollToCaret: Boolean) {
            val pos = logicalPosition
            moveToLogicalPosition(LogicalPosition((pos.line + lineShift).coerceAtLeast(0), (pos.column + columnShift).coerceAtLeast(0)))
        }
        override val selectionStart: Int get() = selectionModel.selectionStart
        override val selectionEnd: Int get() = selectionModel.selectionEnd
        override val selectedText: String? get() = selectionModel.selectedText
        override fun hasSelection(): Boolean = selectionModel.hasSelection()
        override fun setSelection(startOffset: Int, endOffset: Int) = selectionModel.setSelection(startOffset, endOffset)
        override fun removeSelection() = selectionModel.removeSelection()
        override fun selectLineAtCaret() = selectionModel.selectLineAtCaret()
        override fun selectWordAtCaret(honorCamelWordsSettings: Boolean) = selectionModel.selectWordAtCaret(honorCamelWordsSettings)
    }

    private fun onEdtNow(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait(block)
    }

    /**
     * One caret only, so caretAdded and caretRemoved never fire, while the platform's model can
     * hold several carets.
     */
    inner class CaretModelImpl : CaretModel {
        private val caret = CaretImpl()
        private val listeners = CopyOnWriteArrayList<CaretListener>()
        private var last = LogicalPosition(0, 0)
        override val primaryCaret: Caret get() = caret
        override fun addCaretListener(listener: CaretListener) { listeners += listener }
        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
            listeners += listener; Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners -= listener } })
        }
        override fun removeCaretListener(listener: CaretListener) { listeners -= listener }
        internal fun fireMoved() {
            val now = caret.logicalPosition
            if (now == last) return
            val event = CaretEvent(caret, last, now)
            last = now
            for (l in listeners) l.caretPositionChanged(event)
            EditorFactory.getInstance().multicaster().fireCaret(event)
        }
    }

    inner class SelectionModelImpl : SelectionModel {
        private val listeners = CopyOnWriteArrayList<SelectionListener>()
        private var lastStart = 0
        private var lastEnd = 0
        override val editor: Editor get() = this@EditorImpl
        override val selectionStart: Int get() = if (hasSelection()) textArea.selectionStart else caretModel.offset
        override val selectionEnd: Int get() = if (hasSelection()) textArea.selectionEnd else caretModel.offset
        override val selectedText: String? get() = if (hasSelection()) textArea.selectedText else null
        override val selectionStartPosition: VisualPosition? get() = offsetToVisualPosition(selectionStart)
        override val selectionEndPosition: VisualPosition? get() = offsetToVisualPosition(selectionEnd)
        override fun hasSelection(): Boolean = textArea.selectionStart != textArea.selectionEnd
        override fun setSelection(startOffset: Int, endOffset: Int) {
            val len = document.textLength
            onEdtNow { textArea.caretPosition = startOffset.coerceIn(0, len); textArea.moveCaretPosition(endOffset.coerceIn(0, len)) }
        }
        override fun removeSelection() { onEdtNow { val p = textArea.caretPosition; textArea.select(p, p); fireIfChanged() } }
        override fun selectLineAtCaret() {
            val line = caretModel.logicalPosition.line
            setSelection(document.getLineStartOffset(line), (document.getLineEndOffset(line) + 1).coerceAtMost(document.textLength))
        }
        /**
         * honorCamelWordsSettings is ignored here.
         */
        override fun selectWordAtCaret(honorCamelWordsSettings: Boolean) {
            val text = document.text; var s = caretModel.offset; var e = s
            while (s > 0 && text[s - 1].isLetterOrDigit()) s--
            while (e < text.length && text[e].isLetterOrDigit()) e++
            setSelection(s, e)
        }
        override fun copySelectionToClipboard() { textArea.copy() }
        override fun addSelectionListener(listener: SelectionListener) { listeners += listener }
        override fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
            listeners += listener; Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners -= listener } })
        }
        override fun removeSelectionListener(listener: SelectionListener) { listeners -= listener }
        /**
         * Without a selection both ends follow the caret, so a plain caret move from 3 to 5 fires
         * selectionChanged with 3..3 becoming 5..5; the platform's selection model does not report
         * caret moves.
         */
        internal fun fireIfChanged() {
            val s = selectionStart; val e = selectionEnd
            if (s == lastStart && e == lastEnd) return
            val event = SelectionEvent(this@EditorImpl, lastStart, lastEnd, s, e)
            lastStart = s; lastEnd = e
            for (l in listeners) l.selectionChanged(event)
            EditorFactory.getInstance().multicaster().fireSelection(event)
        }
    }

    inner class ScrollingModelImpl : ScrollingModel {
        private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()
        private var last: Rectangle? = null
        override val visibleArea: Rectangle get() = scrollPane.viewport.viewRect
        override val verticalScrollOffset: Int get() = scrollPane.viewport.viewPosition.y
        override val horizontalScrollOffset: Int get() = scrollPane.viewport.viewPosition.x
        override fun scrollToCaret(scrollType: ScrollType) = scrollTo(caretModel.logicalPosition, scrollType)
        override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {
            val p = logicalPositionToXY(pos)
            onEdt {
                val r = Rectangle(p.x, p.y, 2, lineHeight)
                // Only CENTER gets its own placement; CENTER_UP, CENTER_DOWN and MAKING_VISIBLE
                // are treated like RELATIVE here, though the platform places them differently.
                if (scrollType == ScrollType.CENTER) {
                    val h = scrollPane.viewport.height
                    r.y = (p.y - h / 2).coerceAtLeast(0); r.height = h
                }
                textArea.scrollRectToVisible(r)
            }
        }
        override fun scrollVertically(scrollOffset: Int) {
            onEdt { scrollPane.viewport.viewPosition = Point(horizontalScrollOffset, scrollOffset.coerceAtLeast(0)) }
        }
        override fun scrollHorizontally(scrollOffset: Int) {
            onEdt { scrollPane.viewport.viewPosition = Point(scrollOffset.coerceAtLeast(0), verticalScrollOffset) }
        }
        override fun addVisibleAreaListener(listener: VisibleAreaListener) { listeners += listener }
        override fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable) {
            listeners += listener; Disposer.register(disposable, object : Disposable { override fun dispose() { listeners -= listener } })
        }
        override fun removeVisibleAreaListener(listener: VisibleAreaListener) { listeners -= listener }
        internal fun fireVisibleArea() {
            val now = visibleArea
            if (now == last) return
            val event = VisibleAreaEvent(this@EditorImpl, last ?: Rectangle(), now)
            last = Rectangle(now)
            for (l in listeners) l.visibleAreaChanged(event)
        }
    }

    /** Line numbers left of the text, and left of them the gutter icons of the highlighters; a click on an icon runs its click action. */
    private inner class LineNumberGutter : com.intellij.openapi.editor.ex.EditorGutterComponentEx() {
        private val iconWidth = 18
        private fun iconHighlighters() = (documentMarkup.allHighlighters.asList() + markupModel.allHighlighters.asList())
            .filter { it.isValid && it.gutterIconRenderer != null && it.startOffset <= document.textLength }
        private fun lineY(line: Int): Int? =
            try { textArea.modelToView2D(document.getLineStartOffset(line).coerceAtMost(textArea.document.length)).y.toInt() } catch (e: Exception) { null }

        init {
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.x >= iconWidth) return
                    val line = document.getLineNumber(textArea.viewToModel2D(Point(0, e.y)).coerceIn(0, document.textLength))
                    val h = iconHighlighters().firstOrNull { document.getLineNumber(it.startOffset) == line } ?: return
                    val action = h.gutterIconRenderer?.getClickAction() ?: return
                    action.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromInputEvent(
                        e, "ICON_NAVIGATION", null, com.intellij.ide.DataManager.getInstance().getDataContext(textArea)))
                }
            })
        }

        override fun getPreferredSize(): Dimension {
            val fm = getFontMetrics(textArea.font)
            return Dimension(fm.stringWidth(document.lineCount.toString()) + 16 + iconWidth, textArea.preferredSize.height)
        }
        override fun paintComponent(g: Graphics) {
            g.color = colorsScheme.getColor(EditorColors.GUTTER_BACKGROUND) ?: background
            g.fillRect(0, 0, width, height)
            g.color = colorsScheme.getColor(EditorColors.LINE_NUMBERS_COLOR) ?: Color.GRAY
            g.font = textArea.font
            val fm = g.fontMetrics
            val clip = g.clipBounds ?: Rectangle(0, 0, width, height)
            for (line in 0 until document.lineCount) {
                val y = try { textArea.modelToView2D(document.getLineStartOffset(line).coerceAtMost(textArea.document.length)).y.toInt() } catch (e: Exception) { continue }
                if (y + lineHeight < clip.y) continue
                if (y > clip.y + clip.height) break
                val s = (line + 1).toString()
                g.drawString(s, width - fm.stringWidth(s) - 8, y + fm.ascent)
            }
            for (h in iconHighlighters()) {
                val y = lineY(document.getLineNumber(h.startOffset)) ?: continue
                // All icons of a line are painted at the same spot, over each other, where the
                // platform's gutter sets them side by side; a click runs only the first one's
                // action.
                h.gutterIconRenderer?.getIcon()?.paintIcon(this, g, 1, y)
            }
        }
    }
}
