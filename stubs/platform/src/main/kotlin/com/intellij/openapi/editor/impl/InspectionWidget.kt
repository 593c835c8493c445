package com.intellij.openapi.editor.impl
// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the inspection widget of a main editor,
// a row of icon buttons at its top right with the actions of the `inspectionWidgetActionProvider` extensions.
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities

object InspectionWidget {
    const val PLACE = "EditorInspectionsToolbar"
    private val LOG = Logger.getInstance(InspectionWidget::class.java)

    /** Asks each provider for its action off the EDT (a provider may wait for an answer), then shows the buttons. */
    fun install(editor: EditorImpl) {
        val providers = try { InspectionWidgetActionProvider.EP_NAME.extensionList } catch (e: Throwable) { emptyList() }
        if (providers.isEmpty()) return
        ApplicationManager.getApplication().executeOnPooledThread {
            val actions = providers.mapNotNull { provider ->
                try { provider.createAction(editor) } catch (e: Exception) { LOG.warn("Inspection widget provider $provider failed", e); null }
            }
            if (actions.isNotEmpty()) SwingUtilities.invokeLater {
                if (editor.isDisposed) return@invokeLater
                val widget = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply { name = PLACE; isOpaque = false }
                actions.forEach { widget.add(ActionButton(it, null, PLACE, Dimension(22, 22))) }
                editor.scrollPane.setColumnHeaderView(widget)
                editor.scrollPane.revalidate()
            }
        }
    }
}
