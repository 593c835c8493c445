// Stand-in for the IntelliJ Platform's editor highlighting daemon: a plain host implementation, not the real platform.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.codeVision.HostCodeVisionPass
import com.intellij.codeInsight.completion.HostCompletion
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.KeyStroke
import javax.swing.Timer

/**
 * The passes of a project file's editor: annotators and code vision lenses run when the editor opens, half a
 * second after its text last changed and, as what they read outside the file may change (the agent's models, tools
 * and modes), every few seconds while the editor is shown; lenses are clicked with the mouse; Ctrl+Space opens
 * completion.
 */
object HostEditorPasses {
    private const val DELAY_MS = 500
    private const val REFRESH_MS = 3000

    @JvmStatic
    fun install(editor: EditorImpl) {
        val project = editor.project ?: return
        if (editor.virtualFile == null || project.isDefault) return
        val timer = Timer(DELAY_MS) { run(editor) }.apply { isRepeats = false }
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) { ApplicationManager.getApplication().invokeLater { if (!editor.isDisposed) timer.restart() } }
        }, editor.disposable)
        val refresh = Timer(REFRESH_MS) { if (editor.component.isShowing && !timer.isRunning) run(editor) }
        refresh.start()
        Disposer.register(editor.disposable, object : com.intellij.openapi.Disposable {
            override fun dispose() { timer.stop(); refresh.stop() }
        })
        val area = editor.textArea
        val mouse = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val lens = HostCodeVisionPass.lensAt(editor, e.point) ?: return
                e.consume()
                HostCodeVisionPass.click(editor, lens, e)
            }
            override fun mouseMoved(e: MouseEvent) {
                area.cursor = HostCodeVisionPass.cursorAt(editor, e.point) ?: java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR)
                HostAnnotatorPass.tooltipAt(editor, area, area.viewToModel2D(e.point))
            }
        }
        area.addMouseListener(mouse)
        area.addMouseMotionListener(mouse)
        area.inputMap.put(KeyStroke.getKeyStroke("ctrl SPACE"), "host.codeCompletion")
        area.actionMap.put("host.codeCompletion", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = HostCompletion.show(editor)
        })
        timer.restart()
    }

    /** Runs the passes now (the code vision step on the EDT first, the rest on a pooled thread). */
    @JvmStatic
    fun run(editor: EditorImpl) {
        if (editor.isDisposed) return
        val project = editor.project ?: return
        val stamp = editor.document.modificationStamp
        val steps = HostCodeVisionPass.precompute(editor)
        ApplicationManager.getApplication().executeOnPooledThread {
            val file = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) })
                ?: return@executeOnPooledThread
            val annotations = HostAnnotatorPass.annotate(file)
            val lenses = HostCodeVisionPass.compute(editor, steps)
            ApplicationManager.getApplication().invokeLater {
                if (editor.isDisposed || editor.document.modificationStamp != stamp) return@invokeLater
                HostAnnotatorPass.show(editor, annotations)
                HostCodeVisionPass.show(editor, lenses)
            }
        }
    }
}
