/*
 * Shows one file reference as a small rounded chip made of a file icon, the file name and a close
 * label. `create` picks the image or the plain-file subclass, and both are built by this
 * constructor. During construction the file's content-exclusion status is checked once and passed
 * to `iconForFile`, which subclasses may override; a blocked file also gets a greyed name.
 * Clicking the icon or the name opens the file. If opening fails, or the close label is clicked,
 * the panel is handed to `ChatReferenceRemovalListener`. `paintComponent` and `paintBorder` draw
 * the rounded background and a 1-pixel outline.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.util.isImageFile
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
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Abstract class for prompt query references. With unique implementation for [ReferenceComponent.iconForFile] function
 */
abstract class ReferenceComponent(
    val virtualFile: VirtualFile,
    val project: Project,
    val log: Logger = GitHubLogger(ReferenceComponent::class.java),
    val psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    // Image files become `ImageReferenceComponent` and all others become `FileReferenceComponent`;
    // every dependency is passed on unchanged, so the defaults match those of the constructor.
    companion object {
        fun create(
            virtualFile: VirtualFile,
            project: Project,
            log: Logger = GitHubLogger(ReferenceComponent::class.java),
            psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
            contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
        ): ReferenceComponent = if (isImageFile(virtualFile)) {
            ImageReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService)
        } else {
            FileReferenceComponent(virtualFile, project, log, psiManagerProvider, contentExclusionsStatusService)
        }
    }

    // `close` and `fileNameLabel` are declared above the init block, so they already exist when
    // init adds them; moved below it, they would still be null there. A click only notifies
    // `ChatReferenceRemovalListener`, and this panel does not remove itself.
    protected val close = JLabel(CopilotIcons.CloseSmall).apply {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
            }
        })
    }

    protected val fileNameLabel = JLabel(virtualFile.name)

    init {
        // This empty border only supplies 5-pixel insets, because the overridden `paintBorder`
        // never asks it to draw.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        toolTipText = virtualFile.path
        isOpaque = false

        // Exclusion is checked once, here, by the file's URI. A later change in exclusion status
        // does not update the icon or the name colour of an existing component.
        val isFileBlocked = checkIsFileBlocked()
        // `iconForFile` is open and is called from this constructor, so an override runs before
        // the subclass's own properties are initialized and must not rely on them.
        val fileIcon = iconForFile(isFileBlocked)
        add(JLabel(fileIcon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addOpenFileListener()
        })
        fileNameLabel.apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            if (isFileBlocked) {
                this.foreground = Style.Colors.SECONDARY_TEXT
            }
            addOpenFileListener()
        }

        add(fileNameLabel)
        add(close)
    }

    protected open fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) {
            return CopilotIcons.CopilotBlocked
        }

        // An unblocked file uses the icon of its PSI file with flags 0. When no PSI file is found
        // or it yields no icon, the generic text file icon is used instead.
        return psiManagerProvider()
            .findFile(virtualFile)
            ?.getIcon(0)
            ?: AllIcons.FileTypes.Text
    }

    fun checkIsFileBlocked(): Boolean {
        val uri = getUri(virtualFile)
        return contentExclusionsStatusService.isExcluded(uri)
    }

    protected fun JLabel.addOpenFileListener() {
        this.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Any exception while opening is logged with the file's path, and the reference is
                // then removed, so clicking a reference that cannot be opened drops it.
                try {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true)
                } catch (e: Exception) {
                    log.warn("Unable to open file: ${virtualFile.path}")
                    ChatReferenceRemovalListener.onReferenceRemoval(this@ReferenceComponent)
                }
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.color = Style.Colors.InputArea.References.background

            // A single rounded rectangle with 12-pixel corner arcs matches the outer edge drawn in
            // `paintBorder`, so the background and the outline line up.
            val shape = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(
                    RoundRectangle2D.Float(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        12f,
                        12f
                    ),
                    false
                )
            }
            g2d.fill(shape)
            // The parent painting gets the original `Graphics`, so the antialiasing hint and fill
            // colour stay confined to the copy disposed in finally.
            super.paintComponent(g)
        } finally {
            g2d.dispose()
        }
    }

    override fun paintBorder(g: Graphics) {
        // super.paintBorder is not called; the border is filled as a ring between two rounded rectangles.
        val g2d = g.create() as Graphics2D
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.color = Style.Colors.InputArea.References.border
            val shape = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(
                    RoundRectangle2D.Float(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        12f,
                        12f
                    ),
                    false
                )
                // The inner rectangle is inset 1 pixel on every side with arc 11. Under the
                // even-odd rule, the area inside both shapes stays unfilled. For example, a 100x30
                // panel fills only the ring between (0,0,100,30) and (1,1,98,28).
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
            g2d.fill(shape)
        } finally {
            g2d.dispose()
        }
    }

}
