package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.contentExclusion.isFileEnabled
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.util.ui.EDT
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class PromptTemplateListItemComponent(
    private val project: Project?,
    val conversationPromptTemplate: ConversationPromptTemplate
) : JPanel() {

    private val idLabel: JLabel
    private val descriptionLabel: JLabel

    /**
     * Enabled state is computed once at construction. A later editor switch does not update it.
     */
    init {
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        // Check if item should be disabled based on file exclusion
        val isItemEnabled = !isFileExcluded()

        // ID label
        idLabel = JLabel("/${conversationPromptTemplate.id}").apply {
            isEnabled = isItemEnabled
        }
        add(idLabel)

        // Add some space between ID and description
        add(Box.createHorizontalStrut(8))

        // Description label with gray color
        descriptionLabel = JLabel(conversationPromptTemplate.description).apply {
            foreground = JBColor(0x555555, 0xAAAAAA)
            isEnabled = isItemEnabled
        }
        add(descriptionLabel)

        // Apply disabled state to the entire panel
        isEnabled = isItemEnabled
    }

    /**
     * Every resize recomputes the truncated description.
     */
    override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
        super.setBounds(x, y, width, height)
        // Update description text when component bounds change
        updateDescriptionText(width)
    }

    private fun updateDescriptionText(availableWidth: Int) {
        if (availableWidth <= 0) return

        // Calculate available width for description
        val idWidth = idLabel.getFontMetrics(idLabel.font).stringWidth(idLabel.text)
        // This reserves more than the 8px strut added in init, leaving a margin.
        val spacing = 16 // Space between ID and description
        // For example, width 300 minus an id of 60 minus 16 leaves 224px for the description.
        val descriptionAvailableWidth = availableWidth - idWidth - spacing

        if (descriptionAvailableWidth <= 0) {
            descriptionLabel.text = ""
            return
        }

        val originalDescription = conversationPromptTemplate.description
        val fontMetrics = descriptionLabel.getFontMetrics(descriptionLabel.font)

        // If the full description fits, use it
        if (fontMetrics.stringWidth(originalDescription) <= descriptionAvailableWidth) {
            descriptionLabel.text = originalDescription
            return
        }

        // Otherwise, truncate the description
        val ellipsis = "..."
        val ellipsisWidth = fontMetrics.stringWidth(ellipsis)
        // Room for the ellipsis is reserved before trimming, so the final text still fits.
        val targetWidth = descriptionAvailableWidth - ellipsisWidth

        if (targetWidth <= 0) {
            descriptionLabel.text = ellipsis
            return
        }

        var truncatedText = originalDescription
        // This drops one character per pass and measures each time. The cost grows with
        // description length, and the result can be just "...".
        while (truncatedText.isNotEmpty() && fontMetrics.stringWidth(truncatedText) > targetWidth) {
            truncatedText = truncatedText.substring(0, truncatedText.length - 1)
        }

        descriptionLabel.text = truncatedText + ellipsis
    }

    /**
     * Only templates scoped to "editor" can be disabled, and only by the selected editor's file.
     */
    private fun isFileExcluded(): Boolean {
        // Only check file exclusion if template has "editor" scope
        if (!conversationPromptTemplate.scopes.contains("editor")) {
            return false
        }

        // The selected editor is only looked up on EDT
        return if (EDT.isCurrentThreadEdt()) {
            val currentFile = FileEditorManager.getInstance(project ?: return false).selectedTextEditor?.virtualFile
            if (currentFile != null) {
                !ContentExclusionStatusService.init().isFileEnabled(currentFile)
            } else {
                // If no current file, consider it not excluded
                false
            }
        } else {
            // If not on EDT, assume not excluded
            false
        }
    }
}

/**
 * Builds one list item per template, keeping the input order.
 */
internal fun List<ConversationPromptTemplate>.toComponent(project: Project? = null): List<PromptTemplateListItemComponent> =
    map { PromptTemplateListItemComponent(project, it) }
