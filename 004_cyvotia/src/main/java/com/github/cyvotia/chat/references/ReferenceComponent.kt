/*
 * Shows one referenced file as a rounded chip containing the file's icon, its name and a close
 * icon. Clicking the icon or the name opens the file in an editor. Clicking the close icon passes
 * this whole panel to ChatReferenceRemovalListener. If opening the file throws, the chip logs a
 * warning and removes itself through that same listener. The chip paints its own rounded
 * background and a one-pixel rounded outline instead of a standard Swing border.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class ReferenceComponent(
    val virtualFile: VirtualFile,
    val project: Project,
    val log: Logger = GitHubLogger(ReferenceComponent::class.java),
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    /**
     * Built before the init block runs, so the close icon exists already when init adds it as the
     * last child, at the right end of the left-aligned flow.
     */
    private val close =
        JLabel(CopilotIcons.CloseSmall).apply {
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent?) {
                        // The panel never detaches itself from its parent; removal is left
                        // entirely to the listener, which receives this panel.
                        ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                    }
                },
            )
        }

    init {
        // This border only supplies 5px insets around the labels, because paintBorder is
        // overridden and draws the rounded outline instead.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        toolTipText = virtualFile.path
        // The PSI lookup can return null, for example for a file PSI cannot resolve, and then the
        // generic text icon is used.
        val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
        val icon = psiFile?.getIcon(0) ?: AllIcons.FileTypes.Text
        JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // The icon and the name label get the same open-file listener, so a click on either
            // one behaves the same way.
            addOpenFileListener(this)
            this@ReferenceComponent.add(this)
        }
        JLabel(virtualFile.name).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addOpenFileListener(this)
            this@ReferenceComponent.add(this)
        }
        add(close)
    }

    private fun addOpenFileListener(label: JLabel) {
        label.addMouseListener(
            object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    try {
                        // Passing true asks the editor manager to focus the opened editor.
                        FileEditorManager.getInstance(project).openFile(virtualFile, true)
                    } catch (e: Exception) {
                        log.warn("Unable to open file: ${virtualFile.path}")
                        // Any exception removes the chip, so a reference whose file cannot be
                        // opened does not stay in the chat input.
                        ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                    }
                }
            },
        )
    }

    override fun paintComponent(g: Graphics) {
        // Drawing on a copy keeps the antialiasing hint and colour from reaching the caller's
        // Graphics, and the copy is disposed in finally even if filling fails.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            g2d.color = Style.Colors.InputArea.References.background
            val border = Path2D.Float(Path2D.WIND_EVEN_ODD)
            // With a single shape the even-odd rule simply fills the whole rounded rectangle, with
            // corner arcs of 12 by 12.
            border.append(
                RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f),
                false,
            )
            g2d.fill(border)
        } finally {
            g2d.dispose()
        }
    }

    override fun paintBorder(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            g2d.color = Style.Colors.InputArea.References.border
            // Even-odd filling of the outer and inner rectangles leaves only a 1px ring
            val border = Path2D.Float(Path2D.WIND_EVEN_ODD)
            border.append(
                RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f),
                false,
            )
            // For a 100x24 chip the outer shape spans 0,0 to 100,24 and this one spans 1,1 to
            // 99,23. The inner arc is 11 so that the ring keeps a roughly even width around the
            // corners.
            border.append(
                RoundRectangle2D.Float(
                    1f,
                    1f,
                    width.toFloat() - 2,
                    height.toFloat() - 2,
                    11f,
                    11f,
                ),
                false,
            )
            g2d.fill(border)
        } finally {
            g2d.dispose()
        }
    }
}
