/*
 * A transparent, left-aligned panel holding one link-styled button that shows a file's name and
 * icon and opens the file by its URI when clicked. Neither the panel nor the button paints a
 * background or border, so only the bold link-colored text and the icon show. A failed open is
 * logged rather than thrown to the Swing caller.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

class FileButtonComponent(
    private val filename: String,
    private val uri: String,
    private val project: Project,
    private val editSessionController: EditSessionController?,
    private val log: Logger = GitHubLogger(FileButtonComponent::class.java)
) : JPanel() {

    private val fileButton: JButton

    init {
        // Zero layout gaps plus the empty border leave 8 pixels above and below the button and 12
        // to its right.
        layout = FlowLayout(FlowLayout.LEFT, 0, 0)
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 0, 8, 12)

        val fileIcon = FileUtil.getFileIcon(project, filename)

        fileButton = JButton(filename, fileIcon).apply {
            isOpaque = false
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusPainted = false
            toolTipText = "Navigate to file"
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            addActionListener {
                handleButtonClick()
            }

            horizontalAlignment = SwingConstants.LEFT
            border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
            // Falls back to blue when the theme defines no Link.activeForeground color.
            foreground = JBColor.namedColor("Link.activeForeground", JBColor.blue)
            font = font.deriveFont(Font.BOLD)
        }

        add(fileButton)
    }

    private fun handleButtonClick() {
        try {
            FileUtil.openFileFromUri(project, uri)
        } catch (e: Exception) {
            log.warn("Unable to open file: $uri", e)
        }
    }
}
