/*
 * Shows a rounded card that asks the user to authorize a remote chat agent in the browser and then
 * offers to resend the question. The card is rebuilt from scratch by authPanel whenever a button
 * is clicked. Two click flags carry state between rebuilds and decide how each button is styled
 * and whether the resend row appears. The resend row exists only after the authorize click has set
 * its flag and triggered a rebuild.
 */
package com.github.cyvotia.chat.message.auth

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.chat.agent.avatar.LargeAgentAvatar
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundEmptyBorder
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.component.update
import com.github.cyvotia.ui.dsl.background
import com.github.cyvotia.ui.dsl.border
import com.github.cyvotia.ui.dsl.foreground
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.labelButton
import com.intellij.ide.BrowserUtil
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel

import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

class RemoteAgentAuthPanel(
    private val remoteAgent: RemoteAgent,
    private val authorizationUri: String,
    private val resendQuestion: () -> Unit
) : JPanel(BorderLayout()) {
    
    /**
     * Never reset once true. On the next rebuild it switches the authorize button to the disabled
     * style and adds the resend row.
     */
    private var hasAuthorizeBeenClicked = false
    /**
     * Never reset once true. It switches the resend button to the disabled style on the next
     * rebuild.
     */
    private var hasResendBeenClicked = false

    init {
        isOpaque = false
        // Leaves a 12-pixel gutter on the left and right around the card, with none above or
        // below.
        border = BorderFactory.createEmptyBorder(0, 12, 0, 12)

        add(authPanel())
    }

    /**
     * Reads both flags at build time, so a flag change shows only when updatePanel calls this
     * again. Each call creates new components with new listeners, and updatePanel's removeAll
     * discards the old ones.
     */
    private fun authPanel(): JComponent {
        val authCard = panelBuilder { 
            avatars(remoteAgent.avatar?.large) {
                align(AlignX.CENTER)
            }

            row { 
                label(Text.AUTH_TITLE) {
                    foreground(Color.primaryText)
                }
            }

            row {
                // The agent's input form comes first, followed by the description, both centered
                // in one HTML div.
                html("<div style='text-align: center;'>" + remoteAgent.asInput + " " + Text.AUTH_DESCRIPTION + "</div>") {
                    foreground(Color.secondaryText)
                }
            }

            row {
                html("<div style='text-align: center;'>" + Text.AUTH_INSTRUCTIONS + "</div>") {
                    foreground(Color.secondaryText)
                }
            }

            row { 
                labelButton(Text.AUTHORIZE) {
                    // For example, before the first click the flag is false, so the button gets
                    // the enabled style. The rebuild after the click reads true and gives it the
                    // disabled style.
                    toggleableButton(!hasAuthorizeBeenClicked)
                    component.addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            BrowserUtil.browse(authorizationUri)
                            // The flag is set before updatePanel so that the rebuild it starts
                            // sees the new state.
                            hasAuthorizeBeenClicked = true
                            updatePanel()
                        }
                    })
                }
            }

            // Evaluated only during a build, so this row appears only on rebuilds that happen
            // after the authorize click.
            if (hasAuthorizeBeenClicked) {
                row {
                    labelButton(Text.RESEND_QUESTION) {
                        toggleableButton(!hasResendBeenClicked)
                        component.addMouseListener(object : MouseAdapter() {
                            override fun mouseClicked(e: MouseEvent) {
                                resendQuestion.invoke()
                                hasResendBeenClicked = true
                                updatePanel()
                            }
                        })
                    }
                }
            }
        }.apply { 
            // Makes the inner card opaque so its background color paints inside the rounded line
            // border.
            isOpaque = true
            background = Style.Colors.RemoteAgentAuth.background
            border = RoundLineBorder(Style.Colors.RemoteAgentAuth.border, roundedCorners = true)
        }

        // Wraps the rounded auth card in an outer panel
        return panelBuilder {
            row {
                cell(authCard)
            }
        }
    }

    /**
     * A row is always added, but it stays empty when the avatar is null. The init block is applied
     * only to the avatar's cell.
     */
    private fun Panel.avatars(
        agentAvatar: LargeAgentAvatar?,
        init: Cell<out JComponent>.() -> Unit = {}
    ) = row {
        if (agentAvatar != null) {
            cell(agentAvatar).init()
        }
    }

    private fun Cell<out JComponent>.toggleableButton(isEnabled: Boolean) {
        when (isEnabled) {
            true -> enabledButton()
            false -> disabledButton()
        }
    }

    private fun Cell<out JComponent>.enabledButton() {
        foreground(Color.enabledButtonForeground)
        background(Color.enabledButtonBackground)
        roundBorder(Color.enabledButtonBackground)
    }

    /**
     * Uses the card's own background and border colors, so a clicked button blends into the card
     * and keeps only its outline.
     */
    private fun Cell<out JComponent>.disabledButton() {
        foreground(Color.disabledButtonForeground)
        background(Color.disabledButtonBackground)
        roundBorder(Color.disabledButtonBorder)
    }

    /**
     * Pads the label 6 pixels above and below and 12 pixels on each side, so the colored
     * background looks like a button.
     */
    private fun Cell<out JComponent>.roundBorder(color: java.awt.Color) = border(
            RoundEmptyBorder(
                color,
                6,
                top = 6,
                left = 12,
                bottom = 6,
                right = 12
            )
        )

    /**
     * Replaces the current card with a fresh build, then runs update on the event dispatch thread
     * so the new content is shown.
     */
    private fun updatePanel() {
        removeAll()
        add(authPanel())
        runOnEdt {
            update()
        }
    }

    companion object {
        private object Text {
            val AUTH_TITLE = CopilotBundleEx.Chat.RemoteAgent.authTitle
            val AUTH_DESCRIPTION = CopilotBundleEx.Chat.RemoteAgent.authDescription
            val AUTH_INSTRUCTIONS = CopilotBundleEx.Chat.RemoteAgent.authInstructions
            val AUTHORIZE = CopilotBundleEx.Chat.RemoteAgent.authorize
            val RESEND_QUESTION = CopilotBundleEx.Chat.RemoteAgent.resend
        }

        /**
         * The button colors are aliases of the text and card colors above, so changing a base
         * color also changes the button style that uses it.
         */
        private object Color {
            val primaryText = Style.Colors.PRIMARY_TEXT
            val secondaryText = Style.Colors.SECONDARY_TEXT
            val background = Style.Colors.RemoteAgentAuth.background
            val border = Style.Colors.RemoteAgentAuth.border
            val enabledButtonForeground = primaryText
            val enabledButtonBackground = Style.Colors.RemoteAgentAuth.authorizeButtonBackground
            val disabledButtonForeground = secondaryText
            val disabledButtonBackground = background
            val disabledButtonBorder = border
        }
    }
}
