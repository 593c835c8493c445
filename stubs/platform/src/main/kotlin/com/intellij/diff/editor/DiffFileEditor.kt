/*
 * Shows the request's two sides as titled editors split evenly, the left a read-only viewer and
 * the right editable, below a toolbar of the request's context actions, and disposing releases
 * both editors; unlike the platform's diff tab, nothing here compares or highlights the sides.
 */
package com.intellij.diff.editor
// Stand-in for the IntelliJ Platform's diff editor tab: the two sides of the request side by side (left read-only), under a toolbar
// with the request's context actions (DiffUserDataKeys.CONTEXT_ACTIONS); not the real platform.
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane

class DiffFileEditor(project: Project, override val file: ChainDiffVirtualFile) : UserDataHolderBase(), FileEditor {
    private val request = file.chain.request
    private val editors = request.contents.mapIndexed { i, content ->
        val document = (content as DocumentContent).document
        if (i == 0) EditorFactory.getInstance().createViewer(document, project) else EditorFactory.getInstance().createEditor(document, project)
    }

    private val sides = editors.mapIndexed { i, editor ->
        JPanel(BorderLayout()).apply {
            add(JLabel(request.contentTitles[i] ?: ""), BorderLayout.NORTH)
            add(editor.component, BorderLayout.CENTER)
        }
    }
    private val toolbar = ActionManager.getInstance().createActionToolbar("Diff", DefaultActionGroup(request.getUserData(DiffUserDataKeys.CONTEXT_ACTIONS).orEmpty()), true)
    override val component: JComponent = JPanel(BorderLayout()).apply {
        add(toolbar.component, BorderLayout.NORTH)
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sides[0], sides[1]).apply { resizeWeight = 0.5 }, BorderLayout.CENTER)
    }
    override val preferredFocusedComponent: JComponent get() = editors[1].contentComponent
    override val name: String get() = "Diff"
    override val isModified: Boolean get() = false
    override val isValid: Boolean get() = true
    override fun dispose() = editors.forEach { if (!it.isDisposed) EditorFactory.getInstance().releaseEditor(it) }
}
