/*
 * Shows one working-set file as a rounded chip with an icon label and a name label, and the file
 * path as its tooltip. The file's content-exclusion status is read once, at construction, and it
 * picks the icon and the name colour. Later status changes are not redrawn. Both labels get a
 * click listener that opens the file in the editor. If opening fails, the listener logs a warning
 * and calls the working-set removal sync. The custom paint overrides draw a rounded fill and a
 * one-pixel rounded outline.
 */
package com.github.cyvotia.agent.workingSet

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.contentExclusion.isFileEnabled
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
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class FileInWorkingSetComponent(
	val virtualFile: VirtualFile,
	val project: Project,
	val log: Logger = GitHubLogger(FileInWorkingSetComponent::class.java)
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
	/**
	 * Resolved on first use, which happens only in iconForFile when the file is not blocked.
	 */
	private val psiManagerProvider by lazy { PsiManager.getInstance(project) }

	private val contentExclusionsStatusService: ContentExclusionStatusService
		get() = ContentExclusionStatusService.getInstance()

	init {
		border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
		toolTipText = virtualFile.path

		// Blocked means isFileEnabled returned false. The value chooses both the icon and whether
		// the name uses the secondary text colour.
		val isBlocked = checkIsFileBlocked()
		val icon = iconForFile(isBlocked)
		val iconLabel = JLabel(icon)
		iconLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
		iconLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
		addOpenFileListener(iconLabel)
		add(iconLabel)
		val fileLabel = JLabel(virtualFile.name)
		fileLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
		fileLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
		if (isBlocked) {
			fileLabel.foreground = Style.Colors.SECONDARY_TEXT
		}
		addOpenFileListener(fileLabel)
		add(fileLabel)
	}

	private fun iconForFile(isBlocked: Boolean): Icon {
		if (isBlocked) {
			return CopilotIcons.CopilotBlocked
		}
		// Uses the PSI file's own icon, and falls back to the plain text icon when no PSI file
		// exists for this virtual file.
		return psiManagerProvider.findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Text
	}

	fun checkIsFileBlocked(): Boolean {
		return !contentExclusionsStatusService.isFileEnabled(virtualFile)
	}

	private fun addOpenFileListener(label: JLabel) {
		label.addMouseListener(object : MouseAdapter() {
			override fun mouseClicked(e: MouseEvent?) {
				try {
					// A null result from openFile makes the !! throw, so that case also ends in
					// the catch branch.
					FileEditorManager.getInstance(project).openFile(virtualFile, true)!!
				} catch (e: Exception) {
					log.warn("Unable to open file: ${virtualFile.path}")
					AgentFileInWorkingSetListener.syncWorkingSetRemoval(project, virtualFile)
				}
			}
		})
	}

	override fun paintComponent(g: Graphics) {
		// Draws on a copy so the antialias hint and colour do not leak into the caller's Graphics,
		// and the copy is disposed in finally.
		val g2d = g.create() as Graphics2D
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
		try {
			g2d.color = Style.Colors.InputArea.References.Background
			val area = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
				append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12F, 12F), false)
			}
			g2d.fill(area)

		} finally {
			g2d.dispose()
		}
	}

	override fun paintBorder(g: Graphics) {
		val g2d = g.create() as Graphics2D
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
		try {
			g2d.color = Style.Colors.InputArea.References.Border
			val area = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
				append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12F, 12F), false)
				// With even-odd winding the inner shape, inset one pixel on each side, cuts a
				// hole, so only a one-pixel ring is filled. For a 100x30 panel the inner bounds
				// run 1..99 by 1..29.
				append(RoundRectangle2D.Float(1f, 1f, width.toFloat() - 2, height.toFloat() - 2, 11F, 11F), false)
			}
			g2d.fill(area)
		} finally {
			g2d.dispose()
		}
	}
}
