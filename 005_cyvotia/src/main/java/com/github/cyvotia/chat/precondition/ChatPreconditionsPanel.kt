/*
 * Builds the Swing panel that chat shows while its preconditions are not met. While any
 * precondition status is still unknown, it shows a loading panel. Otherwise it shows a form with a
 * header row, a row for each failed check, and a retry row. The content is built once in init from
 * the preconditions passed to the constructor. The retry button hands the work to the service and
 * does not rebuild this panel.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.widthForFont
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.horizontalAlignCenter
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.preferredSize
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.BorderFactory
import javax.swing.JComponent

data class ChatPreconditionsPanel(
    private val preconditions: ChatPreconditions,
    private val preconditionsService: ChatPreconditionsService
) : BorderLayoutPanel() {
    init {
        // Runs once during construction, so the shown content always matches the preconditions
        // snapshot given to this instance.
        addToCenter(preconditionsPanel())
    }

    /**
     * Either status being unknown is enough to show the loading panel. For example, chat enabled
     * but unreachable gives the header row, the unreachable row and the retry row. If both checks
     * pass, only the header and retry rows appear.
     */
    private fun preconditionsPanel(): DialogPanel =
        if (preconditions.isUnknown()) {
            chatInformationalPanel(PanelType.loadingPanel)
        } else {
            panelBuilder {
                copilotNotAvailableIcon()
                if (!preconditions.isChatEnabled) {
                    chatNotEnabledPanel()
                }

                if (!preconditions.isReachable) {
                    chatNotReachablePanel()
                }

                retryButton()
            }.apply {
                // Insets are top 50, left 30, bottom 10 and right 30 pixels. They are passed
                // unscaled, unlike the JBUI-scaled size in xLarge.
                border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
            }
        }

    private fun Panel.copilotNotAvailableIcon(): Row =
        row {
            chatNotYetAvailableLabel()
        }

    /**
     * The init block reaches only the title label cell. The other labels and the link in the row
     * ignore it.
     */
    private fun Panel.chatNotEnabledPanel(init: Cell<*>.() -> Unit = {}): Row =
        row {
            chatNotEnabledLabel()
            preconditionTitle(
                title = Text.CHAT_NOT_ENABLED_TITLE,
                init = init
            )
            chatNotEnabledDescription()
            chatNotEnabledLink()
        }

    private fun Panel.chatNotReachablePanel(init: Cell<*>.() -> Unit = {}): Row =
        row {
            retryLabel()
            preconditionTitle(
                title = Text.CHAT_NOT_REACHABLE_TITLE,
                init = init
            )
            chatNotReachableDescription()
            chatNotReachableLink()
        }

    /**
     * Each click calls the service's retry. The init block is applied to the button cell only,
     * after the button is created.
     */
    private fun Panel.retryButton(init: Cell<*>.() -> Unit = {}): Row =
        row {
            button(
                text = Text.RETRY,
                actionListener = {
                    preconditionsService.retry()
                }
            ).init()
            retryingLabel()
            enableRetryButton()
        }

    /**
     * This is true when at least one of the two statuses is unknown. A known failure in the other
     * check does not stop the loading panel from showing.
     */
    private fun ChatPreconditions.isUnknown(): Boolean =
        chatEnabled.status.isUnknown() ||
            reachability.status.isUnknown()

    /**
     * Builds a Size of 30 pixels scaled by JBUI for the screen density, then applies init to it.
     */
    private fun Spacing.xLarge(init: Spacing.Size.() -> Unit = {}) =
        this.Size(JBUI.scale(30)).init()

    companion object {
        // Width of the widest precondition title; every precondition cell uses it.
        private val preconditionPanelWidth = listOf(
            Text.CHAT_NOT_ENABLED_TITLE,
            Text.CHAT_NOT_REACHABLE_TITLE
        ).maxOf { widthForFont(it, Font.xxLarge) }

        // Each value is read from the bundle once, when Text is first accessed, and stays fixed
        // afterwards.
        object Text {
            val CHAT_NOT_ENABLED_TITLE = CopilotBundleEx.Precondition.ChatEnabled.title
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_1 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine1
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_2 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine2
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_3 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine3
            val CHAT_NOT_ENABLED_LINK_TEXT = CopilotBundleEx.Precondition.ChatEnabled.linkText
            val CHAT_NOT_REACHABLE_TITLE = CopilotBundleEx.Precondition.ChatReachable.title
            val CHAT_NOT_REACHABLE_DESCRIPTION = CopilotBundleEx.Precondition.ChatReachable.unreachable
            val CHAT_NOT_REACHABLE_LINK_TEXT = CopilotBundleEx.Precondition.ChatReachable.linkText
            val RETRY = CopilotBundleEx.Precondition.Panel.retry
            val RETRYING = CopilotBundleEx.Precondition.Panel.retrying
        }

        // Wraps the title in its own nested row. init runs after alignment, font and colour are
        // set, so a caller can override any of them.
        private fun Panel.preconditionTitle(title: String, init: Cell<*>.() -> Unit = {}): Row =
            row {
                label(title) {
                    horizontalAlignLeft()
                    font(Font.xxLarge)
                    colored(Style.Colors.Waitlist.text)
                    init()
                }
            }

        // Centers the component at the shared preconditionPanelWidth. init runs last, so it can
        // change the alignment or size set here.
        private fun Row.preconditionCell(
            component: JComponent,
            init: Cell<*>.() -> Unit = {}
        ): Cell<JComponent> =
            cell(component) {
                horizontalAlignCenter()
                preferredSize(preconditionPanelWidth)
                init()
            }
    }
}
