/*
 * Draws one clickable row of a reference-style list: an icon and the item name at a fixed height.
 * Mouse enter and exit set isHovered and restyle the name label; a click opens the item's file in
 * an editor at its line. The state changes and the editor opening run through runOnEdt.
 * originalFont is captured when the label is built, so leaving hover restores the exact starting
 * font.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

internal class ReferenceStyleItemComponent(
      private val project: Project,
      private val item: ReferenceStyleItem,
) : JPanel(GridBagLayout()) {

    /**
     * Assigned in init before the mouse listener is added, so hover handlers never see it
     * uninitialized.
     */
    private lateinit var textLabel: JLabel
    /**
     * Font the label had at creation; the bold hover font is derived from it.
     */
    private var originalFont: Font? = null
    private var isHovered: Boolean = false

    init {
        isOpaque = false
        isFocusable = true
        // Top and bottom spacing match the VERTICAL_SPACING terms added to the row height below.
        border =
              BorderFactory.createEmptyBorder(
                    ReferenceStyleListPanel.VERTICAL_SPACING,
                    0,
                    ReferenceStyleListPanel.VERTICAL_SPACING,
                    Style.Dimensions.PADDING_SMALL + 1,
              )
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = item.name

        // Fixed row height
        preferredSize =
              Dimension(
                    preferredSize.width,
                    ReferenceStyleListPanel.ROW_HEIGHT + ReferenceStyleListPanel.VERTICAL_SPACING * 2,
              )
        // Height is capped at ROW_HEIGHT plus twice VERTICAL_SPACING, and width is unbounded so
        // the row can stretch horizontally.
        maximumSize =
              Dimension(
                    Int.MAX_VALUE,
                    ReferenceStyleListPanel.ROW_HEIGHT + ReferenceStyleListPanel.VERTICAL_SPACING * 2,
              )

        val iconLabel =
              JLabel(item.icon).apply {
                  isFocusable = false
                  border = BorderFactory.createEmptyBorder(0, 0, 0, Style.Dimensions.GAP_SMALL)
              }

        add(
              iconLabel,
              GridBagConstraints().apply {
                  gridx = 0
                  gridy = 0
                  anchor = GridBagConstraints.WEST
              },
        )

        textLabel = JLabel(item.name).apply { isFocusable = false }
        originalFont = textLabel.font

        add(
              textLabel,
              GridBagConstraints().apply {
                  gridx = 1
                  gridy = 0
                  anchor = GridBagConstraints.WEST
                  // The name label takes all extra width, which keeps the icon at its natural size
                  // on the left.
                  fill = GridBagConstraints.HORIZONTAL
                  weightx = 1.0
              },
        )

        addMouseListener(
              object : MouseAdapter() {
                  override fun mouseClicked(e: MouseEvent) {
                      handleClick()
                  }

                  override fun mouseEntered(e: MouseEvent) {
                      // Hover state and styling change together through runOnEdt, so
                      // updateTextStyle always sees the new flag.
                      runOnEdt {
                          isHovered = true
                          updateTextStyle()
                      }
                  }

                  override fun mouseExited(e: MouseEvent) {
                      runOnEdt {
                          isHovered = false
                          updateTextStyle()
                      }
                  }
              }
        )
    }

    private fun updateTextStyle() {
        // Falls back to the label's current font if no original was captured.
        val baseFont = originalFont ?: textLabel.font
        if (isHovered) {
            textLabel.foreground = Style.Colors.ToolCall.HoverTextColor
            textLabel.font = baseFont?.deriveFont(Font.BOLD)
        } else {
            // A null foreground makes the label take its color from its parent again.
            textLabel.foreground = null
            textLabel.font = originalFont
        }
        update()
    }

    private fun handleClick() =
          runOnEdt {
              val file = item.virtualFile
              // Clicks do nothing for a missing or deleted file, or for a directory.
              if (file == null || !file.exists()) return@runOnEdt
              if (item.isDirectory) return@runOnEdt

              // Converts the 1-based line to 0-based and clamps it at zero, e.g. 10 becomes 9, 0
              // becomes 0, and null gives 0.
              val line0Based = item.lineNumber?.minus(1)?.coerceAtLeast(0) ?: 0
              try {
                  // The true argument asks the editor to take focus once it opens.
                  FileEditorManager.getInstance(project)
                        .openEditor(OpenFileDescriptor(project, file, line0Based, 0), true)
              } catch (e: Exception) {
                  // A failure to open is logged as a warning and not rethrown, so the click
                  // handler never raises.
                  val logger = GitHubLogger(ReferenceStyleListPanel::class.java)
                  logger.warn(
                        "Failed to open file '${file.path}' at line $line0Based",
                        e,
                  )
              }
          }
}
