/*
 * Displays an image file reference whose name gets a line through it, plus an explaining tooltip,
 * when the current model cannot take images. setModelSupportsImages records that state and
 * triggers a repaint. paintComponent then draws the line over the name label after the base
 * painting. Icon lookup is overridden so blocked files show the blocked icon and other files fall
 * back to a generic image icon.
 */
package com.github.cyvotia.chat.references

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

/**
 * A custom ReferenceComponent for Images that displays a strike-through if the model does not support this image type.
 * It displays the image icon and name (delegated to ReferenceComponent), but overrides the icon logic and adds strike-through rendering.
 */
class ImageReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService) {

    // Starts false, so the name is drawn normally until setModelSupportsImages reports no support.
    private var isStrikethrough: Boolean = false
    /**
     * Call this when the model is changed. If strikethrough is true, the file name will be struck through and given a tooltip.
     */
    fun setModelSupportsImages(supportsImages: Boolean, modelName: String?) {
        isStrikethrough = !supportsImages
        if (isStrikethrough) {
            // A model name such as "X" gives "X does not support this image type."; a null name
            // uses the generic wording.
            val tooltip = modelName?.let { "$it does not support this image type." } ?: "The model does not support this image type."
            fileNameLabel.toolTipText = tooltip
        } else {
            fileNameLabel.toolTipText = null
        }
        // The repaint is needed so paintComponent adds or removes the line right away.
        repaint()
    }

    override fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) return CopilotIcons.CopilotBlocked
        // The PSI file's own icon is preferred. If no PSI file is found, or it has no icon, the
        // generic image icon is used.
        val psiFile = psiManagerProvider.invoke().findFile(virtualFile)
        return psiFile?.getIcon(0) ?: AllIcons.FileTypes.Image
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (isStrikethrough) {
            // Drawing happens on a copy so the antialiasing hint and color change do not leak into
            // other painting. The finally block disposes the copy even if drawing throws.
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                // Use the fileNameLabel bounds for accurate strike-through
                val labelBounds = fileNameLabel.bounds
                g2d.color = fileNameLabel.foreground
                // The line spans the label's full width at its vertical middle; for bounds with y
                // 4 and height 20, it is drawn at y 14.
                g2d.drawLine(
                    labelBounds.x,
                    labelBounds.y + labelBounds.height / 2,
                    labelBounds.x + labelBounds.width,
                    labelBounds.y + labelBounds.height / 2
                )
            } finally {
                g2d.dispose()
            }
        }
    }
}
