// Stand-in for the IntelliJ Platform's code completion: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiManagerImpl
import com.intellij.testFramework.LightVirtualFile
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * Basic completion (Ctrl+Space): the element at the caret in a copy of the file with the dummy identifier inserted
 * there (inside injected YAML when the caret is in it) goes to the `completion.contributor` extensions of its
 * language; their items whose text starts with the word typed before the caret are offered in a popup under the
 * caret. Up/Down choose, Enter (or a double click) puts the chosen text in place of the typed word, Esc closes.
 */
object HostCompletion {
    /** The word typed before the caret and the items offered at the caret of [editor] (in a read action). */
    fun variants(editor: Editor): Pair<String, List<LookupElement>> = ApplicationManager.getApplication().runReadAction(Computable {
        val project = editor.project ?: return@Computable "" to emptyList()
        val file = editor.virtualFile ?: return@Computable "" to emptyList()
        val original = PsiManager.getInstance(project).findFile(file) ?: return@Computable "" to emptyList()
        val text = editor.document.text
        val caret = editor.caretModel.offset.coerceIn(0, text.length)
        var start = caret
        while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] in "-_.")) start--
        val prefix = text.substring(start, caret)
        val copyFile = LightVirtualFile(file.name, original.language, text.substring(0, caret) + CompletionContributor.DUMMY_IDENTIFIER_TRIMMED + text.substring(caret))
        copyFile.originalFile = file
        val copy = PsiManagerImpl.PlainPsiFile(PsiManager.getInstance(project) as PsiManagerImpl, copyFile)
        val position = positionAt(copy, caret)
        val parameters = CompletionParameters(position, original, CompletionType.BASIC, caret, 1, editor)
        val result = CompletionResultSet(prefix)
        val area = ExtensionsAreaImpl.instance
        for (d in area.getDescriptors("com.intellij.completion.contributor")) {
            val language = d.attributes["language"]
            if (language != null && language != "any" && language != position.language.id) continue
            val contributor = area.instantiate(d) as? CompletionContributor ?: continue
            contributor.fillCompletionVariants(parameters, result)
        }
        prefix to result.elements.toList()
    })

    /** The deepest element at [offset] of [file], going into the files injected into its elements. */
    private fun positionAt(file: PsiFile, offset: Int): PsiElement {
        var e: PsiElement = file
        var local = offset
        while (true) {
            val injected = InjectedLanguageManager.getInstance(file.project).getInjectedPsiFiles(e)
                ?.firstOrNull { local >= it.second.startOffset && local < it.second.endOffset }
            if (injected != null) {
                local -= injected.second.startOffset
                e = injected.first
                continue
            }
            e = e.children.firstOrNull { c -> c.textRange?.let { local >= it.startOffset && local < it.endOffset } == true } ?: return e
        }
    }

    /** Shows the popup of the items at the caret of [editor] (on the EDT); nothing when there are none. */
    fun show(editor: Editor) {
        ApplicationManager.getApplication().executeOnPooledThread {
            val (prefix, items) = variants(editor)
            ApplicationManager.getApplication().invokeLater { if (items.isNotEmpty() && !editor.isDisposed) HostLookup(editor, prefix, items).show() }
        }
    }

    /** The open completion popup of an editor. */
    class HostLookup(override val editor: Editor, private val prefix: String, val items: List<LookupElement>) : Lookup {
        val list = JList(items.map { it.presentation }.toTypedArray()).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            selectedIndex = 0
            isFocusable = false
            visibleRowCount = items.size.coerceAtMost(10)
        }
        private val popup = JPopupMenu().apply { isFocusable = false; add(JScrollPane(list)) }
        private val keys = object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_UP -> list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0)
                    KeyEvent.VK_DOWN -> list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(items.size - 1)
                    KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> choose(list.selectedIndex)
                    KeyEvent.VK_ESCAPE -> hide()
                    else -> { if (!e.isActionKey && e.keyCode != KeyEvent.VK_SHIFT) hide(); return }
                }
                e.consume()
            }
        }

        fun show() {
            val component = editor.contentComponent
            val p = editor.logicalPositionToXY(editor.offsetToLogicalPosition(editor.caretModel.offset))
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) { if (e.clickCount >= 2) choose(list.locationToIndex(e.point)) }
            })
            component.addKeyListener(keys)
            LookupManager.setActiveLookup(editor, this)
            popup.show(component, p.x, p.y + editor.lineHeight)
        }

        /** Puts the text of item [index] in place of the typed word and closes the popup. */
        fun choose(index: Int) {
            val item = items.getOrNull(index) ?: return hide()
            hide()
            val end = editor.caretModel.offset
            WriteCommandAction.runWriteCommandAction(editor.project) {
                editor.document.replaceString(end - prefix.length, end, item.lookupString)
            }
            editor.caretModel.moveToOffset(end - prefix.length + item.lookupString.length)
        }

        fun hide() {
            popup.isVisible = false
            editor.contentComponent.removeKeyListener(keys)
            LookupManager.setActiveLookup(editor, null)
        }
    }
}
