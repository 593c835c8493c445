/*
 * Builds a removable chip for one referenced file, showing a file icon, the file name and a close
 * icon left to right on a rounded, outlined background. The companion factory chooses the concrete
 * subclass from the current-file flag and whether the file is an image. During construction the
 * file's exclusion status is read once, and it decides both the icon and whether the name is
 * greyed out. Clicking the icon or the name opens the file in an editor; clicking the close icon,
 * or an open that throws, hands this component to AgentReferenceRemovalListener.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.platform.utils.isImageFile
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.application

import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The logger, PSI manager provider and exclusion service are constructor parameters with defaults;
 * the provider is a lambda, so the PsiManager is looked up only when an icon is built.
 */
abstract class ReferenceComponent(
    val virtualFile: VirtualFile,
    val project: Project,
    val log: Logger = GitHubLogger(ReferenceComponent::class.java),
    val psiManagerProvider: () -> PsiManager = {PsiManager.getInstance(project)},
    private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    // Only mouse clicks are handled, with no keyboard path. Because init adds this label last, the
    // close icon always sits at the right end of the chip.
    protected val close: JLabel =  JLabel(CopilotIcons.CloseSmall).apply {
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                AgentReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
            }
        })
    }
    // Shows only the file name. The full path appears as the panel tooltip, which init sets.
    protected val fileNameLabel: JLabel = JLabel(virtualFile.name)

    companion object {
        fun create(
            virtualFile: VirtualFile,
            project: Project,
            isCurrentFile: Boolean = false,
            log: Logger = GitHubLogger(ReferenceComponent::class.java),
            psiManagerProvider: () -> PsiManager = {PsiManager.getInstance(project)},
            contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
        ): ReferenceComponent {
           // The current-file flag is checked before the image test, so a current file that is an
           // image still becomes a CurrentFileReferenceComponent. A non-current image becomes an
           // ImageReferenceComponent, and any other file becomes a FileReferenceComponent.
           val referenceComponent = if (isCurrentFile) {
               CurrentFileReferenceComponent(virtualFile,  project, log, psiManagerProvider, contentExclusionsStatusService)
            } else {
                if (isImageFile(virtualFile)) ImageReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService)
                else FileReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService)

            }
            return referenceComponent
        }
    }

    // A blocked file always gets the blocked icon without touching PSI. Otherwise the PSI lookup
    // runs inside a read action, and the text file-type icon is used when the file has no PSI file
    // or the PSI file has no icon.
    protected open fun iconForFile(isBlocked: Boolean): Icon{
        return if (isBlocked) CopilotIcons.CopilotBlocked else
         application.runReadAction<Icon> {
            psiManagerProvider().findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Text
        }
    }

    // Kotlin runs initializers in textual order, so close and fileNameLabel, declared above,
    // already exist here. iconForFile is open and called from this block, so an override runs
    // before the subclass's own properties are initialized.
    init {
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        toolTipText = virtualFile.path
        isOpaque = false
        // The exclusion state is read once at construction. A later change to the exclusion rules
        // does not repaint an existing chip.
        val isFileBlocked = checkIsFileBlocked()
        val icon = iconForFile(isFileBlocked)
        val iconLabel = JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addOpenFileListener()
        }
        add(iconLabel)
        fileNameLabel.apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            if (isFileBlocked) {
                foreground = Style.Colors.SECONDARY_TEXT
            }
            addOpenFileListener()
        }
        add(fileNameLabel)
        add(close)
    }

    // Turns the file into a URI and asks the exclusion service whether that URI is excluded.
    fun checkIsFileBlocked(): Boolean {
        return contentExclusionsStatusService.isExcluded(virtualFile.getUri())
    }

    // Add file open functionality
    protected fun JLabel.addOpenFileListener() {
        // Any exception from opening the file is logged with its path, and the chip then removes
        // itself. A file that cannot be opened therefore does not stay listed as a reference.
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                try {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true)
                } catch (e: ProcessCanceledException) {
                    throw e
                } catch (_: Exception) {
                    log.warn("Unable to open file: ${virtualFile.path}")
                    AgentReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                }
            }
        })
    }

    // Painting happens on a copy from g.create(), so the antialiasing hint and fill colour do not
    // leak into the caller's Graphics. The finally block disposes the copy even if painting
    // throws.
    override fun paintComponent(g: Graphics) {
        // Create Graphics2D for antialiased painting
        val g2d = (g.create() as Graphics2D).apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        }

        try {
            // Set background color
            g2d.color = Style.Colors.InputArea.References.Background

            // Create and fill rounded rectangle
            val cornerRadius = 12f
            // RoundRectangle2D takes arc width and height as diameters, so 12 gives corners of
            // radius 6. The even-odd rule has no effect here because only one shape is appended.
            g2d.fill(Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(RoundRectangle2D.Float(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    cornerRadius,
                    cornerRadius
                ), false)
            })

            // Let the panel draw its contents (icons/labels)
            super.paintComponent(g)

        } finally {
            // Release the graphics copy
            g2d.dispose()
        }
    }

    override fun paintBorder(g: Graphics) {
        // Create new Graphics2D to avoid modifying the original
        val g2d = (g.create() as Graphics2D).apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        }

        try {
            // Set border color
            g2d.color = Style.Colors.InputArea.References.Border

            // Create outer and inner paths for border effect
            val outerRadius = 12f
            // For a 100 by 24 panel, the outer shape spans 0 to 100 by 0 to 24, and the inner one
            // spans 1 to 99 by 1 to 23 with arc 11. Even-odd filling paints only the 1-pixel ring
            // between them.
            val borderWidth = 1f

            // Even-odd winding leaves the inner rectangle unfilled, so only the border ring is drawn
            g2d.fill(Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                // Outer rectangle
                append(RoundRectangle2D.Float(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    outerRadius,
                    outerRadius
                ), false)

                // Inner rectangle (inset by border width)
                append(RoundRectangle2D.Float(
                    borderWidth,
                    borderWidth,
                    width - 2 * borderWidth,
                    height - 2 * borderWidth,
                    outerRadius - 1f,
                    outerRadius - 1f
                ), false)
            })
        } finally {
            // Clean up graphics resources
            g2d.dispose()
        }
    }
}
