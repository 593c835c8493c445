/*
 * Square slot showing either a send button or a stop button through a CardLayout; each button
 * wraps an action that runs one of the caller's callbacks. The owner switches the cards as needed
 * and toggles the send button separately. The send button starts disabled and swaps to a filled
 * icon on hover. Both buttons and the panel share one square size derived from circleRadius, and
 * it is recomputed whenever updateUI runs.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.CircleBackgroundActionButtonLook
import com.github.cyvotia.ui.component.IconActionButton
import com.intellij.util.ui.JBUI
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

class SendStopActionButtonPanel(onSend: () -> Unit, onStop: () -> Unit) : JPanel(CardLayout()) {
    /**
     * Radius in unscaled pixels, shared by both circle looks and by updateSizes.
     */
    val circleRadius: Int = 13

    private val sendAction: SendMessageAction = SendMessageAction(onSend)
    private val sendActionComponent = IconActionButton(
        sendAction,
        activeIconColor = Style.Colors.InputArea.SendStopButton.ActiveBlue,
        hoverIconColor = Style.Colors.InputArea.SendStopButton.ActiveBlue,
        inactiveIconColor = Style.Colors.InputArea.SendStopButton.Inactive
    ).apply {
        isOpaque = false
        setLook(
            CircleBackgroundActionButtonLook(
                circleRadius,
                Style.Colors.InputArea.SendStopButton.ActiveBackground,
                Style.Colors.InputArea.SendStopButton.InactiveBackground,
                scale = 1.0
            )
        )
        // Resetting to the outline icon on disable stops a filled hover icon from staying on if
        // the button is disabled while the pointer is over it.
        addPropertyChangeListener("enabled") {
            if (!isEnabled) {
                presentation.icon = CopilotIcons.Send
            }
            repaint()
        }
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                if (isEnabled) {
                    presentation.icon = CopilotIcons.SendFilled
                    repaint()
                }
            }

            override fun mouseExited(e: MouseEvent) {
                presentation.icon = CopilotIcons.Send
                repaint()
            }
        })

        // Starts disabled until showSendButton's predicate or enableSendButton turns it on.
        isEnabled = false
    }

    private val stopAction: StopAction = StopAction(onStop)
    private val stopActionComponent = IconActionButton(
        stopAction,
        activeIconColor = Style.Colors.InputArea.SendStopButton.Active,
        hoverIconColor = Style.Colors.InputArea.SendStopButton.ActiveBlue,
        inactiveIconColor = Style.Colors.InputArea.SendStopButton.Inactive
    ).apply {
        isOpaque = false
        setLook(
            CircleBackgroundActionButtonLook(
                circleRadius,
                Style.Colors.InputArea.SendStopButton.ActiveBackground,
                Style.Colors.InputArea.SendStopButton.InactiveBackground,
                scale = 0.5, offset = 0.5
            )
        )

        border = JBUI.Borders.empty(1, 0, 0, 1)
    }

    init {
        isOpaque = false

        add(sendActionComponent, SEND)
        add(stopActionComponent, STOP)

        // This must run after both cards are added, because updateSizes only resizes the children
        // present at that moment.
        updateSizes()
    }

    /**
     * JPanel's constructor calls updateUI before this class's fields are set, so that first
     * updateSizes sees circleRadius as 0 and no children. The init block repeats it with real
     * values, and later calls rescale after theme or scale changes.
     */
    override fun updateUI() {
        super.updateUI()
        updateSizes()
    }

    private fun updateSizes() {
        // Example: radius 13 gives 13 * 2 + 4 = 30 unscaled pixels, which JBUI.scale converts for
        // the current display scaling.
        val size = JBUI.scale(circleRadius * 2 + 4)
        val dim = Dimension(size, size)
        preferredSize = dim
        minimumSize = dim
        components?.forEach {
            it.preferredSize = dim
            it.minimumSize = dim
            it.maximumSize = dim
        }
        revalidate()
        repaint()
    }

    fun showStopButton() {
        (layout as CardLayout).show(this, STOP)
        // Enables the panel and the stop button together so the stop card is clickable.
        isEnabled = true
        stopActionComponent.isEnabled = true
    }

    fun showSendButton(predicate: () -> Boolean) {
        (layout as CardLayout).show(this, SEND)
        // predicate is called once for the panel and again for the send button, so it runs twice
        // per call.
        this.isEnabled = predicate()
        sendActionComponent.isEnabled = predicate()
    }

    /**
     * Unlike showSendButton, this and disableSendButton change only the send button, not the
     * panel's enabled state or the visible card.
     */
    fun enableSendButton() {
        sendActionComponent.isEnabled = true
    }

    fun disableSendButton() {
        sendActionComponent.isEnabled = false
    }

    companion object {
        private const val STOP = "Stop"
        private const val SEND = "Send"
    }
}
