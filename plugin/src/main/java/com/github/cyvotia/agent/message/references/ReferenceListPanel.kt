/*
 * Builds an indented stack of chat reference rows and wraps it in a fixed-height scroll pane when
 * there are too many. The constructor walks the references in order and sends each one to a helper
 * by type. Each helper builds its row through that component's factory, counts it, and queues it
 * onto the grid panel with runOnEdt. After the loop, the final count decides whether the grid is
 * added directly or inside the scroll pane.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * Displays a list of references for chat panels.
 *
 * - Indented with a separator line
 * - Shows max 5 items with scrolling based on a fixed item height
 * - Supports file, code selection, directory, web search and MCP tool references
 */
class ReferenceListPanel(
    private val project: Project,
    references: List<ChatReference>,
) : JPanel(BorderLayout()) {
    /**
     * Holds every row and is transparent so the chat background shows through. It is placed either
     * directly in this panel or inside the scroll pane.
     */
    private val listPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
        isFocusable = false
    }

    /**
     * Counts only rows actually created; references whose factory returned null add nothing here.
     */
    private var addedItemCount = 0

    /**
     * One constraints object serves every row because GridBagLayout copies constraints on add.
     * RELATIVE gridy puts each row below the previous one, and HORIZONTAL fill with weightx 1.0
     * stretches it to full width.
     */
    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.emptyInsets()
    }

    init {
        isOpaque = false
        isFocusable = false
        // The left inset is a margin, then a 1px separator line, then a gap before the icons: 8 +
        // 1 + 4 = 13 pixels at scale 1.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, LEFT_MARGIN, 0, 0),
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, JBUI.scale(1), 0, 0, Style.Colors.ToolCall.Separator),
                BorderFactory.createEmptyBorder(0, LINE_TO_ICON_GAP, 0, 0)
            )
        )

        // Rows follow list order; a reference type not matched below is skipped with no row and no
        // count.
        for (reference in references) {
            when (reference) {
                is FileChatReference -> if (reference.range != null) {
                    // A file reference with a range is shown as a code selection; without one it
                    // becomes a plain file row.
                    addCodeSelectionReference(reference)
                } else {
                    addFileReference(reference)
                }
                is DirectoryChatReference -> {
                    addDirectoryReference(reference)
                }
                is WebSearchChatReference -> {
                    addWebSearchReference(reference)
                }
                is McpToolChatReference -> {
                    addMcpToolReference(reference)
                }
            }
        }

        // Counts items actually added, so skipped or unresolved references do not count toward
        // the limit.
        if (addedItemCount > MAX_VISIBLE_ITEMS) {
            // This height fits exactly five rows only if each row is ITEM_HEIGHT tall: 19 * 5 = 95
            // pixels at scale 1.
            val targetHeight = ITEM_HEIGHT * MAX_VISIBLE_ITEMS
            val scrollableContent = JBScrollPane(listPanel).apply {
                isOpaque = false
                viewport.isOpaque = false
                border = BorderFactory.createEmptyBorder()
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                // Keeps the pane's own preferred width and fixes only the height; the unbounded
                // maximum width lets BorderLayout stretch it.
                preferredSize = Dimension(preferredSize.width, targetHeight)
                maximumSize = Dimension(Int.MAX_VALUE, targetHeight)
            }
            add(scrollableContent, BorderLayout.CENTER)
        } else {
            add(listPanel, BorderLayout.CENTER)
        }
    }

    private fun addFileReference(reference: FileChatReference) {
        val item = FileReferenceComponent.from(project, reference) ?: return
        // The count is raised before the EDT hop, so the limit check at the end of init sees this
        // row whenever the add itself runs.
        addedItemCount++
        runOnEdt {
            listPanel.add(item, gridBagConstraints)
        }
    }

    private fun addCodeSelectionReference(reference: FileChatReference) {
        val item = CodeSelectionReferenceComponent.from(project, reference) ?: return
        addedItemCount++
        runOnEdt {
            listPanel.add(item, gridBagConstraints)
        }
    }

    private fun addDirectoryReference(reference: DirectoryChatReference) {
        val item = DirectoryReferenceComponent.from(project, reference) ?: return
        addedItemCount++
        runOnEdt {
            listPanel.add(item, gridBagConstraints)
        }
    }

    private fun addWebSearchReference(reference: WebSearchChatReference) {
        // This row is built directly with no null case, so every web search reference yields a
        // row.
        val item = WebSearchReferenceComponent(reference)
        addedItemCount++
        runOnEdt {
            listPanel.add(item, gridBagConstraints)
        }
    }

    private fun addMcpToolReference(reference: McpToolChatReference) {
        // Returns null when the URI does not resolve or the file is not an MCP tool; such
        // references add no row.
        val item = ToolReferenceComponent.from(project, reference) ?: return
        addedItemCount++
        runOnEdt {
            listPanel.add(item, gridBagConstraints)
        }
    }

    companion object {
        private const val MAX_VISIBLE_ITEMS = 5

        private val ITEM_HEIGHT = JBUI.scale(19)

        private val LEFT_MARGIN = JBUI.scale(8)
        private val LINE_TO_ICON_GAP = JBUI.scale(4)
    }
}
