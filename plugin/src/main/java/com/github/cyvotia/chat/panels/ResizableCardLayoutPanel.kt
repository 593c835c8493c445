package com.github.cyvotia.chat.panels

import java.awt.CardLayout
import java.awt.Dimension
import javax.swing.JPanel

/**
 * A CardLayout panel that resizes to the size of the visible card.
 * Useful when adding cards of different sizes.
 */
open class ResizableCardLayoutPanel : JPanel() {

    private val cardLayout: CardLayout = CardLayout()

    init {
        layout = cardLayout
    }

    /**
     * Sizes to the visible card rather than the largest card. With no visible card it falls back
     * to the default size.
     */
    override fun getPreferredSize(): Dimension {
        for (component in this.components) {
            if (component.isVisible) {
                return component.preferredSize
            }
        }
        return super.getPreferredSize()
    }

    /**
     * Call cardLayout.show, revalidate and repaint
     * @param name the name of the card to show
     */
    fun showCard(name: String) {
        cardLayout.show(this, name)
        // Makes the parent re-query the preferred size of the new card.
        revalidate()
        repaint()
    }

}
