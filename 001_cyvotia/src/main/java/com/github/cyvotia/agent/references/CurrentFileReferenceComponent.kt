/*
 * A reference chip that removes the inherited close control and shows a small "current file"
 * caption and an eye toggle instead. Clicking the toggle flips isShown, and its observer swaps the
 * icon and restyles the file name. isFileVisible returns the opposite of isShown, so the file
 * counts as visible while the chip is in its initial, unclicked state.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Font
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import kotlin.properties.Delegates

class CurrentFileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) :
    ReferenceComponent(
        virtualFile = virtualFile,
        project = project,
        log = log,
        psiManagerProvider = psiManagerProvider,
        contentExclusionsStatusService = contentExclusionsStatusService,
    ) {
    // The flag reads inverted. False, the default, means visible: Eye icon and plain
    // primary-colored text. True gives the EyeClosed icon and italic secondary-colored text. The
    // observer runs only on assignment, so the initial look depends on toggleButton being built
    // with the Eye icon.
    private var isShown: Boolean by Delegates.observable(false) { _, _, newValue ->
        toggleButton.icon = if (!newValue) CopilotIcons.Eye else CopilotIcons.EyeClosed
        fileNameLabel.foreground = if (!newValue) Style.Colors.PRIMARY_TEXT else Style.Colors.SECONDARY_TEXT
        fileNameLabel.font = fileNameLabel.font.deriveFont(if (!newValue) Font.PLAIN else Font.ITALIC)
        toggleButton.repaint()
    }
    private val label =
        JLabel("current file").apply {
            // The caption uses 85% of the default font size. For example, 13pt becomes 11.05pt.
            font = font.deriveFont(font.size2D * 0.85f)
            foreground = Style.Colors.SECONDARY_TEXT
            border = BorderFactory.createEmptyBorder(0, 2, 0, 2)
        }

    private val toggleButton =
        JLabel(CopilotIcons.Eye).apply {
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        isShown = !isShown
                    }
                },
            )
        }

    // Runs after the property initializers, so label and toggleButton already exist. Both are
    // appended after the children the parent added.
    init {
        remove(close)
        add(label)
        add(toggleButton)
    }

    fun isFileVisible() = !isShown

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
    }
}
