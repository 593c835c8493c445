/*
 * Renders one prompt template as a list row, with its slash-prefixed id on the left and its
 * description on the right in a muted colour.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

internal class PromptTemplateListItemComponent(
    val conversationPromptTemplate: ConversationPromptTemplate,
) : JPanel(BorderLayout()) {
    init {
        // An id such as "fix" is displayed as "/fix".
        add(JLabel("/" + conversationPromptTemplate.id), BorderLayout.WEST)
        add(
            JLabel(conversationPromptTemplate.description).apply {
                // The 8px left gap keeps a long description from touching the id label.
                border = BorderFactory.createEmptyBorder(0, 8, 0, 0)
                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
            },
            BorderLayout.EAST,
        )
    }
}
