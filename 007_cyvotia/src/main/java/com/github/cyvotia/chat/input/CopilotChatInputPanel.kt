/*
 * Builds the chat input row: a text area filling the left column, plus a send icon and a stop icon
 * that share one cell in a right column at least 30 pixels wide. When the text area hands its
 * callback submitted text, the text is wrapped in a QUERY ChatMessage from a default ChatUser and
 * published to UserMessageListener subscribers on the project message bus. Clicking send calls the
 * text area's submit. Lock and unlock notifications swap which icon is visible.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.formatting.padding
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.ChatUser
import com.github.cyvotia.chat.message.ClickableIcon
import com.github.cyvotia.chat.window.ChatLockListener
import com.github.cyvotia.chat.window.ChatUnlockListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import icons.CollaborationToolsIcons
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CopilotChatInputPanel(project: Project) : JPanel(GridBagLayout()), ChatLockListener, ChatUnlockListener {
    /**
     * The lambda receives the submitted text. syncPublisher calls every subscriber before
     * onUserMessage returns.
     */
    private val textInputArea: JComponent = CopilotChatInputTextArea {
        val chatMessage = ChatMessage(ChatUser(), ChatMessageType.QUERY, it)
        project.messageBus.syncPublisher(UserMessageListener.topic).onUserMessage(chatMessage)
    }.padding(5)
    private val sendIcon = ClickableIcon(
        iconNormal = CollaborationToolsIcons.Send,
        iconHovered = CollaborationToolsIcons.SendHovered
    ) { (textInputArea as CopilotChatInputTextArea).submit() }
    private val stopIcon = ClickableIcon(AllIcons.Actions.Suspend)

    init {
        ChatLockListener.register(this)
        ChatUnlockListener.register(this)
        (layout as GridBagLayout).columnWidths = intArrayOf(-1, 30)

        // This matches the listener's unfocused style, so the panel looks the same before the
        // first focus event.
        border = CopilotInputBorderFocusListener.unfocusedBorder
        // The border is drawn around the whole panel, so focus changes of the text area restyle the panel
        textInputArea.addFocusListener(CopilotInputBorderFocusListener(this))


        add(
            textInputArea, GridBagConstraints().apply {
                fill = GridBagConstraints.BOTH
                // Only the text area has horizontal weight, so it takes all extra width and the
                // icon column stays narrow.
                weightx = 1.0
                gridx = 0
                gridy = 0
            })

        add(
            sendIcon, GridBagConstraints().apply {
                gridx = 1
                gridy = 0
            })
        add(
            stopIcon, GridBagConstraints().apply {
                gridx = 1
                gridy = 0
            })
        // Hiding stop at start leaves send showing, which matches the unlocked state.
        stopIcon.isVisible = false

    }

    override fun onChatUnlock() {
        sendIcon.isVisible = true
        stopIcon.isVisible = false
    }

    override fun onChatLock() {
        sendIcon.isVisible = false
        stopIcon.isVisible = true
    }
}
