/*
 * A reference chip for image files that can mark the file as unusable by the selected model.
 * setModelSupportsImages records that, sets or clears the file name tooltip and repaints.
 * paintComponent then draws a line across the file name after the normal painting. The icon comes
 * from the PSI file when one is found, and a blocked file always shows the blocked icon.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

class ImageReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) : ReferenceComponent(
        virtualFile = virtualFile,
        project = project,
        log = log,
        psiManagerProvider = psiManagerProvider,
        contentExclusionsStatusService = contentExclusionsStatusService,
    ) {
    // True when the model lacks image support. It starts false, so no strike is drawn until
    // setModelSupportsImages says otherwise.
    private var isStrikethrough = false

    /**
     * Sets whether the selected model supports images.
     * When false, the filename is drawn in strikethrough.
     */
    fun setModelSupportsImages(supportsImages: Boolean, modelName: String?) {
        isStrikethrough = !supportsImages
        if (isStrikethrough) {
            // A null model name yields a generic message instead of naming the model.
            val tooltip = if (modelName != null) {
                "$modelName does not support this image type."
            } else {
                "The model does not support this image type."
            }
            fileNameLabel.toolTipText = tooltip
        } else {
            fileNameLabel.toolTipText = null
        }
        // The strike is drawn in paintComponent, so a repaint is needed for a change to show.
        repaint()
    }

    override fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) return CopilotIcons.CopilotBlocked
        // If no PSI file is found or it has no icon, the generic image file-type icon is used.
        return psiManagerProvider()
            .findFile(virtualFile)
            ?.getIcon(0)
            ?: AllIcons.FileTypes.Image
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        
        if (isStrikethrough) {
            // Draws on a copy of the graphics so the antialiasing hint and color do not leak into
            // later painting. The copy is disposed in finally.
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                val labelBounds = fileNameLabel.bounds
                g2d.color = fileNameLabel.foreground
                
                // Draw strikethrough line through the middle of the filename
                val y = labelBounds.y + labelBounds.height / 2
                // For example, label bounds with x 20, y 4, width 80 and height 16 give a line
                // from (20, 12) to (100, 12), in the label's foreground color.
                g2d.drawLine(labelBounds.x, y, labelBounds.x + labelBounds.width, y)
            } finally {
                g2d.dispose()
            }
        }
    }
}
