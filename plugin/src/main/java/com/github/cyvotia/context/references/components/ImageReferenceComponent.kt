/*
 * Adds two things to the base file chip. The icon prefers the PSI icon and falls back to a generic
 * image icon. A flag set by setModelSupportsImages makes paintComponent draw a line through the
 * file name after the base painting. Each call to setModelSupportsImages replaces the previous
 * flag and tooltip.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/**
 * A reference chip for an image file; when the selected model cannot take images, the file name
 * is struck through and its tooltip says so.
 */
class ImageReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider) {
    // Read only by paintComponent; starts false, so no line is drawn until setModelSupportsImages
    // is called with false.
    private var isStrikethrough = false

    fun setModelSupportsImages(supportsImages: Boolean, modelName: String?) {
        isStrikethrough = !supportsImages
        // A null tooltip removes any earlier message when images are supported; modelName only
        // changes the text of the message.
        fileNameLabel.toolTipText = if (!isStrikethrough) {
            null
        } else if (modelName != null) {
            "$modelName does not support this image type."
        } else {
            "The model does not support this image type."
        }
        // Needed because the line is painted by this panel rather than by the label, so the label
        // changing alone would not redraw it.
        repaint()
    }

    override suspend fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) return CopilotIcons.CopilotBlocked
        // A file with no PSI file, or a PSI file whose icon is null, falls back to the generic
        // image icon.
        return readAction { psiManagerProvider().findFile(virtualFile)?.getIcon(0) } ?: AllIcons.FileTypes.Image
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (isStrikethrough) {
            // A copy is used so the antialiasing hint does not carry over to g, and finally
            // disposes it even if drawing throws.
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                val labelBounds = fileNameLabel.bounds
                g2d.color = fileNameLabel.foreground
                // The label's bounds are relative to this panel, matching g, so the line crosses
                // its vertical middle; for example bounds y=5 and height=16 give y=13.
                val y = labelBounds.y + labelBounds.height / 2
                g2d.drawLine(labelBounds.x, y, labelBounds.x + labelBounds.width, y)
            } finally {
                g2d.dispose()
            }
        }
    }
}
