// Stand-in for the IntelliJ Platform's InlineCompletionHandler: a plain host implementation of the inline completion loop,
// not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * The inline completion loop of one editor. Typing in the editor sends a DocumentChange event; the first enabled
 * provider is asked on a background coroutine (the next event cancels it), and the active variant is drawn as grey
 * inlays at the caret. [insert] (Tab) puts the whole variant into the document, InsertNextWord / InsertNextLine events
 * insert a part, [switchVariant] cycles, [hide] (Esc, caret moved elsewhere, other edits) ends the session.
 */
class InlineCompletionHandler internal constructor(
    val editor: Editor,
    private val scope: CoroutineScope,
    parentDisposable: Disposable,
) {
    private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()
    @Volatile private var job: Job? = null
    @Volatile var session: InlineCompletionSession? = null
        private set
    /** > 0 while the handler itself changes the document or the caret. */
    private var ownChange = 0

    init {
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) = onDocumentChanged(event)
        }, parentDisposable)
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = onCaretMoved()
        }, parentDisposable)
        Disposer.register(parentDisposable) {
            hide(InlineCompletionEventType.FinishType.EDITOR_REMOVED)
            scope.cancel()
        }
    }

    fun addEventListener(listener: InlineCompletionEventListener) { listeners += listener }

    fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    fun removeEventListener(listener: InlineCompletionEventListener) { listeners -= listener }

    /** Handles [event] on the EDT (now when called there). */
    fun invokeEvent(event: InlineCompletionEvent) {
        // Called off the EDT, this stub queues the event with SwingUtilities.invokeLater and
        // returns at once, so the event may not be handled yet on return; the platform's handler
        // instead requires the EDT for this call.
        if (SwingUtilities.isEventDispatchThread()) handle(event) else SwingUtilities.invokeLater { handle(event) }
    }

    // ---- events ----

    private fun handle(event: InlineCompletionEvent) {
        if (editor.isDisposed) return
        try {
            when (event) {
                is InlineCompletionEvent.InsertNextWord, is InlineCompletionEvent.InsertNextLine -> { partialInsert(event); return }
            }
            val current = session
            if (current != null && current.isActive && !current.provider.restartOn(event)) {
                val variant = current.activeVariant ?: return
                when (val result = update(current, event, variant)) {
                    is UpdateResult.Changed -> { applyChange(current, event, variant, result.snapshot); return }
                    UpdateResult.Same -> return
                    UpdateResult.Invalidated -> {
                        // Typed text no longer matches: its variants are invalidated (not computed ones) when it hides.
                        current.variants = current.variants.map { it.copy(state = InlineCompletionVariant.Snapshot.State.INVALIDATED) }
                        hide(InlineCompletionEventType.FinishType.INVALIDATED)
                    }
                }
            } else if (current != null) {
                hide(InlineCompletionEventType.FinishType.INVALIDATED)
            }
            start(event)
        } catch (e: Throwable) {
            if (e is ProcessCanceledException || e is CancellationException) return
            LOG.warn("Inline completion event $event failed", e)
        }
    }

    private fun update(s: InlineCompletionSession, event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult {
        var result: UpdateResult = UpdateResult.Invalidated
        ownWriteCommand("Inline Completion") { result = s.provider.suggestionUpdateManager.update(event, variant) }
        return result
    }

    private fun applyChange(s: InlineCompletionSession, event: InlineCompletionEvent, old: InlineCompletionVariant.Snapshot, new: InlineCompletionVariant.Snapshot) {
        val index = s.activeIndex
        s.variants = s.variants.toMutableList().also { it[index] = new.copy(isActive = true) }
        val lengthChange = old.elements.sumOf { it.text.length } - new.elements.sumOf { it.text.length }
        if (new.elements.none { it.text.isNotEmpty() && it !is InlineCompletionSkipTextElement }) {
            // all of it is in the document now
            fire(InlineCompletionEventType.Change(event, index, lengthChange))
            hide(InlineCompletionEventType.FinishType.SELECTED)
            return
        }
        s.context.render(new.elements, editor.caretModel.offset)
        fire(InlineCompletionEventType.Change(event, index, lengthChange))
    }

    private fun start(event: InlineCompletionEvent) {
        val app = ApplicationManager.getApplicationOrNull()
        val request = (if (app != null) app.runReadAction(com.intellij.openapi.util.Computable { event.toRequest() }) else event.toRequest()) ?: return
        val provider = InlineCompletionProvider.extensions().firstOrNull { p ->
            try { p.isEnabled(event) } catch (e: Throwable) {
                if (e !is ProcessCanceledException) LOG.warn("isEnabled of ${p.javaClass.name} failed", e)
                false
            }
        } ?: return
        val context = InlineCompletionContext(editor, request.file.language, request.endOffset)
        val s = InlineCompletionSession(editor, provider, context, request)
        session = s
        fire(InlineCompletionEventType.Request(System.currentTimeMillis(), request, provider.javaClass))
        job = scope.launch(Dispatchers.Default) {
            var failure: Throwable? = null
            val snapshots = try {
                val variants = provider.getSuggestion(request).getVariants()
                variants.mapIndexed { i, v ->
                    InlineCompletionVariant.Snapshot(v.data, v.elements.toList(), i, InlineCompletionVariant.Snapshot.State.COMPUTED)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProcessCanceledException) {
                throw CancellationException("cancelled").also { it.initCause(e) }
            } catch (e: Throwable) {
                LOG.warn("Inline completion provider ${provider.id.id} failed", e)
                failure = e
                emptyList()
            }
            withContext(Dispatchers.Swing) { show(s, snapshots, failure) }
        }
    }

    private fun show(s: InlineCompletionSession, snapshots: List<InlineCompletionVariant.Snapshot>, failure: Throwable?) {
        if (session !== s || s.isDisposed || editor.isDisposed) return
        s.variants = snapshots
        val first = snapshots.indexOfFirst { !it.isEmpty }
        if (first < 0 || editor.caretModel.offset != s.request.endOffset) {
            fire(InlineCompletionEventType.Completion(failure, false))
            if (failure == null) fire(InlineCompletionEventType.Empty())
            hide(if (failure != null) InlineCompletionEventType.FinishType.ERROR else InlineCompletionEventType.FinishType.EMPTY)
            return
        }
        activate(s, first)
        fire(InlineCompletionEventType.Completion(null, true))
    }

    /** Shows variant [index] of [s] at the caret and sends Show events. */
    private fun activate(s: InlineCompletionSession, index: Int) {
        s.activeIndex = index
        val variant = s.variants[index]
        variant.data.copyUserDataTo(s.context)
        s.context.render(variant.elements, editor.caretModel.offset)
        variant.elements.forEachIndexed { i, e -> fire(InlineCompletionEventType.Show(e, i, index)) }
    }

    // ---- user actions ----

    /** Inserts the whole active variant (Tab); false when nothing is shown. */
    fun insert(): Boolean {
        val s = session ?: return false
        val variant = s.activeVariant ?: return false
        if (!s.isActive) return false
        val elements = variant.elements
        val start = s.context.startOffset
        var end = start
        ownWriteCommand("Insert Inline Completion") {
            val doc = editor.document
            var o = start.coerceIn(0, doc.textLength)
            for (e in elements) {
                if (e is InlineCompletionSkipTextElement) {
                    val there = doc.charsSequence.subSequence(o, (o + e.text.length).coerceAtMost(doc.textLength)).toString()
                    if (there != e.text) doc.insertString(o, e.text)
                } else if (e.text.isNotEmpty()) {
                    doc.insertString(o, e.text)
                }
                o += e.text.length
            }
            end = o
            editor.caretModel.moveToOffset(o)
        }
        fire(InlineCompletionEventType.Insert())
        val env = InlineCompletionInsertEnvironment(editor, s.request.file, TextRange(start, end))
        variant.data.copyUserDataTo(env)
        s.context.copyUserDataTo(env)
        try { s.provider.insertHandler.afterInsertion(env, elements) } catch (e: Throwable) {
            if (e !is ProcessCanceledException) LOG.warn("afterInsertion failed", e)
        }
        hide(InlineCompletionEventType.FinishType.SELECTED)
        return true
    }

    private fun partialInsert(event: InlineCompletionEvent) {
        val s = session ?: return
        val variant = s.activeVariant ?: return
        if (!s.isActive) return
        when (val result = update(s, event, variant)) {
            is UpdateResult.Changed -> applyChange(s, event, variant, result.snapshot)
            UpdateResult.Same -> {}
            UpdateResult.Invalidated -> hide(InlineCompletionEventType.FinishType.INVALIDATED)
        }
    }

    /** Shows the next ([delta] 1) or previous (-1) non-empty variant; false when there is no other. */
    fun switchVariant(delta: Int): Boolean {
        val s = session ?: return false
        if (!s.isActive) return false
        val n = s.variants.size
        var i = s.activeIndex
        repeat(n) {
            i = ((i + delta) % n + n) % n
            if (i != s.activeIndex && !s.variants[i].isEmpty) {
                val from = s.activeIndex
                fire(InlineCompletionEventType.VariantSwitched(from, i, true))
                activate(s, i)
                return true
            }
        }
        return false
    }

    /** Ends the session (cancels a running request, removes the inlays, sends Hide). */
    fun hide(finishType: InlineCompletionEventType.FinishType = InlineCompletionEventType.FinishType.OTHER) {
        // Off the EDT, this stub queues the call for the EDT and returns at once, so the session,
        // its inlays and the running request may still be there on return; the platform's hide
        // instead requires the EDT.
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater { hide(finishType) }; return }
        job?.cancel()
        job = null
        val s = session ?: return
        try { fire(InlineCompletionEventType.Hide(finishType, s.context.isCurrentlyDisplaying())) } finally {
            if (session === s) session = null
            Disposer.dispose(s)
        }
    }

    /** Whether a suggestion is shown now. */
    val isShowing: Boolean get() = session?.isActive == true

    // ---- editor events ----

    private fun onDocumentChanged(event: DocumentEvent) {
        if (ownChange > 0) return
        val typed = (editor as? EditorImpl)?.isTypingNow == true && event.oldLength == 0 && event.newLength > 0
        if (typed) {
            val e = InlineCompletionEvent.DocumentChange(
                TypingEvent(event.newFragment.toString(), TextRange(event.offset, event.offset + event.newLength)), editor)
            job?.cancel()
            SwingUtilities.invokeLater { handle(e) }
        } else if (session != null) {
            hide(InlineCompletionEventType.FinishType.DOCUMENT_CHANGED)
        }
    }

    private fun onCaretMoved() {
        // A caret moved by typing is left to the typed text's own event (it updates or invalidates the suggestion).
        if (ownChange > 0 || session == null || (editor as? EditorImpl)?.isTypingNow == true) return
        SwingUtilities.invokeLater {
            val s = session ?: return@invokeLater
            if (ownChange > 0) return@invokeLater
            val expected = if (s.isActive) s.context.startOffset else s.request.endOffset
            if (editor.caretModel.offset != expected) hide(InlineCompletionEventType.FinishType.CARET_CHANGED)
        }
    }

    // ---- helpers ----

    private fun ownWriteCommand(name: String, block: () -> Unit) {
        ownChange++
        try {
            val app = ApplicationManager.getApplicationOrNull()
            val write = Runnable { if (app != null) app.runWriteAction(Runnable { block() }) else block() }
            CommandProcessor.getInstance().executeCommand(editor.project, write, name, null)
        } finally {
            ownChange--
        }
    }

    private fun fire(event: InlineCompletionEventType) {
        for (l in listeners) {
            try { l.on(event) } catch (e: Throwable) {
                if (e is ProcessCanceledException) continue
                LOG.warn("Inline completion listener ${l.javaClass.name} failed on $event", e)
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(InlineCompletionHandler::class.java)
    }
}
