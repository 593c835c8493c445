/*
 * Shows one chat context file as a rounded chip with a file icon, the file name and a close icon,
 * and the project it belongs to opens that file in the editor. While the chip is built, the
 * constructor asks the agent process whether the file is blocked, and the answer picks the icon
 * and dims the name. Clicks on the icon or name open the file, and clicks on the close icon, or a
 * failed open, hand the chip to ChatReferenceRemovalListener. The custom paint methods draw the
 * filled background and a one-pixel rounded outline instead of the stock Swing background and
 * border.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.CheckFileStatusCommand
import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.util.LoggerUtil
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
import java.util.concurrent.TimeUnit
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * ReferenceComponent represents a reference to a context file.
 *
 */
class ReferenceComponent(
    virtualFile: VirtualFile,
    val project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    val psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) }
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    // Also the file that the open-file listeners open and whose path the tooltip shows.
    val virtualFile: VirtualFile
    val log: Logger
    private val close: JLabel

    init {
        this.virtualFile = virtualFile
        this.log = log
        // The close icon has no hand cursor; clicking it only reports this chip for removal and
        // leaves any further handling to the listener.
        this.close = JLabel(CopilotIcons.CloseSmall).also {
            it.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                }
            })
        }

        // The 5-pixel padding on every side keeps the labels clear of the 12-pixel rounded corners
        // drawn by paintComponent and paintBorder.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        toolTipText = virtualFile.path

        // This call can block the thread building the chip for up to one second while the agent
        // answers.
        val isFileBlocked = checkIsFileBlocked()
        val icon = iconForFile(isFileBlocked)

        // The labels are added in order icon, name, close, and the left-aligned FlowLayout with
        // zero gaps places them in that order, so the label borders supply all spacing.
        JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addOpenFileListener()
            this@ReferenceComponent.add(this)
        }

        JLabel(virtualFile.name).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            if (isFileBlocked) {
                foreground = Style.Colors.SECONDARY_TEXT
            }
            addOpenFileListener()
            this@ReferenceComponent.add(this)
        }

        add(close)
    }

    private fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) {
            return CopilotIcons.CopilotBlocked
        }
        // A file with no PSI form falls back to the plain text file icon.
        return psiManagerProvider().findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Text
    }

    /**
     * Checks whether the agent reports this file as blocked.
     */
    fun checkIsFileBlocked(): Boolean {
        // A failed command, a timeout after one second or any thrown error all leave the result
        // null, so the file then counts as not blocked.
        val result: CheckFileStatusResult? = try {
            val fileUri = VirtualFileUri.from(virtualFile)
            CopilotAgentProcessService.getInstance()
                .executeCommand(CheckFileStatusCommand(fileUri))
                .onError(LoggerUtil.LogAsDebug)
                .blockingGet(1, TimeUnit.SECONDS)
        } catch (err: Throwable) {
            null
        }
        // Only the exact status string "blocked" counts; any other status, or a null result, gives
        // false.
        return result?.status == "blocked"
    }

    // Used by both the icon and name labels, so a click on either opens the same file with focus.
    private fun JLabel.addOpenFileListener() = addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            try {
                FileEditorManager.getInstance(project).openFile(virtualFile, true)
            } catch (ex: Exception) {
                // If opening fails, the chip removes itself, so a file that can no longer be
                // opened does not stay in the list.
                log.warn("Unable to open file: ${virtualFile.path}")

                ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
            }
        }
    })

    // The graphics copy lets antialiasing be turned on without changing the caller's Graphics, and
    // the finally block disposes it even if painting throws.
    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            // Fill background with rounded corners
            g2d.color = Style.Colors.InputArea.References.background
            val background = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
            }
            g2d.fill(background)
        } finally {
            g2d.dispose()
        }
    }

    override fun paintBorder(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            // Draw border with rounded corners
            g2d.color = Style.Colors.InputArea.References.border
            // With even-odd winding the inner rectangle cuts a hole in the outer one, so filling
            // it paints only a ring; for a 100 by 24 chip the ring is the one-pixel band between
            // 0..100 by 0..24 and 1..99 by 1..23.
            val border = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
                append(
                    RoundRectangle2D.Float(
                        1f,
                        1f,
                        width.toFloat() - 2,
                        height.toFloat() - 2,
                        11f,
                        11f
                    ),
                    false
                )
            }
            g2d.fill(border)
        } finally {
            g2d.dispose()
        }
    }
}
