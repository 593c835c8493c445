/*
 * A card panel that switches between a loading label, the view-all conversation list and the chat
 * session itself. showCard is the only place that changes cards, and it records the visible card
 * in currentCard.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.chat.session.ChatSessionComponent

import java.awt.CardLayout

import javax.swing.JLabel
import javax.swing.JPanel

class ChatSessionTransitionalComponent(val chatSessionComponent: ChatSessionComponent) : JPanel() {

    private val cardLayout: CardLayout = CardLayout()
    private var currentCard = "CHAT_SESSION"
    private val loadingPanel = JPanel().apply { add(JLabel("Loading...")) }
    private var viewAllPanel: ViewAllConversationComponent = ViewAllConversationComponent(chatSessionComponent.controller)

    init {
        layout = cardLayout
        add(loadingPanel, "LOADING")
        add(viewAllPanel, "VIEW_ALL")
        add(chatSessionComponent, "CHAT_SESSION")
        // The chat session card is the one shown first.
        showCard(currentCard)
    }

    private fun showCard(card: String) {
        cardLayout.show(this, card)
        currentCard = card
    }

    fun setLoading() {
        showCard("LOADING")
    }

    fun setViewAll() {
        // The loading card is shown while the view-all panel is replaced with a new
        // ViewAllConversationComponent built from the controller.
        setLoading()

        // Drop the previous panel so repeated calls don't pile up hidden children
        remove(viewAllPanel)
        viewAllPanel = ViewAllConversationComponent(chatSessionComponent.controller)
        this@ChatSessionTransitionalComponent.add(viewAllPanel, "VIEW_ALL")

        showCard("VIEW_ALL")
        // Focus is requested after the card is shown, because a component on a hidden card cannot
        // take focus.
        viewAllPanel.requestFocusInWindow()
    }

    fun setChatSession() {
        showCard("CHAT_SESSION")
        // Focus goes to the chat input once its card is visible, so the user can type right away.
        chatSessionComponent.chatInputPanel.textInputArea.requestFocusInWindow()
    }
}
