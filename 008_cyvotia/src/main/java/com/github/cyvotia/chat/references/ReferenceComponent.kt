/*
 * Renders a chip for one referenced file: the file icon, the file name and a close icon, laid out
 * left to right with no gaps, over a filled rounded background with a one-pixel rounded outline.
 * Clicking the icon or the name opens the file in an editor. Clicking the close icon passes this
 * whole component to ChatReferenceRemovalListener.onReferenceRemoval. The tooltip shows the full
 * path. Both paint methods draw on a copy of the Graphics object, so their antialias hint and
 * color never reach later painting.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.CopilotIcons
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

class ReferenceComponent(val virtualFile: VirtualFile, val project: Project) : JPanel(
    FlowLayout(
        FlowLayout.LEFT, 0, 0
    )
) {

    /**
     * Property initializers run in declaration order, so close already exists when the init block
     * below adds it as the last child.
     */
    private val close = JLabel(CopilotIcons.CloseSmall).also {
        it.addMouseListener(
            object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // The qualified this@ReferenceComponent names the chip; a bare this here would
                    // be the MouseAdapter.
                    ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                }
            }
        )
    }

    init {
        // This empty border still supplies the 5px insets used for layout, even though paintBorder
        // below draws an outline instead of it.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)


        toolTipText = virtualFile.path

        val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
        // If findFile returns null, or the PSI file has no icon, the generic text file-type icon
        // is used; 0 asks for the icon with no extra flags.
        val fileIcon = psiFile?.getIcon(0) ?: AllIcons.FileTypes.Text


        val fileIconLabel = JLabel(fileIcon)
        fileIconLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        fileIconLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // The icon and the name each get their own listener, and both open the same file.
        addOpenFileListener(fileIconLabel)
        add(fileIconLabel)

        val fileNameLabel = JLabel(virtualFile.name)
        fileNameLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
        fileNameLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addOpenFileListener(fileNameLabel)
        add(fileNameLabel)

        add(close)
    }

    private fun addOpenFileListener(label: JLabel) {
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // Passing true as the second argument moves focus into the opened editor.
                FileEditorManager.getInstance(project).openFile(virtualFile, true)
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // The copy is disposed in the finally block, even if filling throws.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        try {
            g2d.color = Style.Colors.InputArea.References.background

            // With only one subpath, the even-odd rule fills the whole rounded rectangle, with
            // 12px corner arcs.
            val shape = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(
                    RoundRectangle2D.Float(
                        0f, 0f,
                        width.toFloat(), height.toFloat(),
                        12f, 12f
                    ),
                    false
                )
            }

            g2d.fill(shape)
        } finally {
            g2d.dispose()
        }
    }

    /**
     * This replaces Swing's border drawing with an outline that matches the rounded background.
     */
    override fun paintBorder(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        try {
            g2d.color = Style.Colors.InputArea.References.border

            // even-odd filling of the two nested rectangles leaves only a 1px ring
            val outerRect = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(
                    RoundRectangle2D.Float(
                        0f, 0f,
                        width.toFloat(), height.toFloat(),
                        12f, 12f
                    ),
                    false
                )

                // The inner rectangle is inset 1px on every side. For a 60x24 chip, the outer
                // shape spans 0..60 and the inner 1..59, and the smaller 11px arc keeps the
                // corners near that width.
                append(
                    RoundRectangle2D.Float(
                        1f, 1f,
                        width.toFloat() - 2, height.toFloat() - 2,
                        11f, 11f
                    ),
                    false
                )
            }

            g2d.fill(outerRect)
        } finally {
            g2d.dispose()
        }
    }
}
