/*
 * Builds a Swing panel that reflects one ChatPreconditions snapshot, chosen at construction. When
 * the chatEnabled status is still unknown it shows a spinner with checking text. Otherwise it
 * shows a warning icon and then one of two sections. The first is a re-authorization section, used
 * when the token check failed and a GitHub app id is present. The second is an optional
 * chat-not-enabled message plus a retry button. Both action buttons end by calling
 * preconditionsService.refreshPreconditions(), but this panel never rebuilds its content, so
 * showing a new state takes a new instance.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.dsl.button
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignCenter
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.widthForFont
import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import com.github.cyvotia.ui.component.Panel as ComponentPanel

/**
 * Panel component for checking and displaying Copilot chat preconditions.
 *
 * While the preconditions are still unknown it shows a checking state; otherwise it shows
 * the failed preconditions together with an authorize or retry action.
 */
data class ChatPreconditionsPanel(
    private val preconditions: ChatPreconditions,
    private val preconditionsService: ChatPreconditionsService
) : BorderLayoutPanel() {

    /**
     * The content is built exactly once here; because preconditions is a read-only property, the
     * view stays tied to the state passed to the constructor.
     */
    init {
        val conditionsPanel = preconditionsPanel()
        addToCenter(conditionsPanel)
    }

    private fun preconditionsPanel(): DialogPanel = ComponentPanel.panelBuilder {
        if (preconditions.isUnknown()) {
            checkingPrerequisites()
        } else {
            preconditionsFailed()
        }
    }.apply {
        // createEmptyBorder takes top, left, bottom, right, so this gives 50 above, 30 on each
        // side and 10 below the content.
        border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
    }

    /**
     * Only the chatEnabled status decides the checking state; an unknown chatEnabled shows the
     * spinner even if the token status has already failed.
     */
    private fun ChatPreconditions.isUnknown() = chatEnabled.status.isUnknown()


    private fun Panel.checkingPrerequisites() {
        row {
            icon(AnimatedIcon.Big()).horizontalAlignCenter()
        }

        row {
            label(Text.CHECKING_TITLE) {
                horizontalAlignCenter()
                gaps {
                    xLarge {
                        bottom()
                    }
                }
            }
        }

        row {
            label(Text.CHECKING_DESCRIPTION) {
                horizontalAlignCenter()
                font(Font.medium)  // Regular font for description text
                colored(Style.Colors.Waitlist.text)
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }
    }

    private fun Panel.preconditionsFailed() {
        copilotNotAvailableIcon()

        // The first branch needs both a failed token and a non-null app id; a failed token with a
        // null app id falls to the else branch, which offers retry instead of authorize.
        when {
            preconditions.token.status.isFailed() && preconditions.token.githubAppId != null -> {
                tokenFailedPanel {
                    gaps {
                        xLarge {
                            top() // Large gap above this section
                        }
                    }
                }
            }

            else -> {
                // The message is added only when isChatEnabled returns false, while the retry
                // button below is added in every case that reaches this branch.
                if (!isChatEnabled(preconditions)) {
                    chatNotEnabledPanel {
                        gaps {
                            xLarge {
                                top() // Large gap above this section
                            }
                        }
                    }
                }

                retryButton {
                    gaps {
                        xLarge {
                            top() // Large gap above this section
                        }
                    }
                }
            }
        }
    }

    private fun Panel.copilotNotAvailableIcon() = row {
        icon(AllIcons.General.Warning).horizontalAlignCenter()
    }

    /**
     * Title, description and button are built in a nested panel placed in a single cell, so they
     * center as one block; the caller's init runs after centering, so its gaps apply to that whole
     * block.
     */
    private fun Panel.tokenFailedPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        cell(
            ComponentPanel.panelBuilder {
                preconditionTitle(Text.TOKEN_FAILED_TITLE) {
                    horizontalAlignCenter()
                    gaps {
                        medium {
                            bottom()
                        }
                    }
                }

                row {
                    // horizontalAlignCenter only centers the component itself, so the wrapping div
                    // with text-align center is what centers each wrapped line of the HTML text
                    // inside it.
                    val description = "<div style='text-align: center;'>${Text.TOKEN_FAILED_DESCRIPTION}</div>"
                    html(description) {
                        horizontalAlignCenter()
                        font(Font.medium)
                        colored(Style.Colors.Waitlist.text) // Set description text color
                        gaps {
                            medium {
                                top() // Space above the description text
                            }
                        }
                    }
                }

                row {
                    button(Text.TOKEN_FAILED_BUTTON_TEXT, {
                        val appId = preconditions.token.githubAppId
                        if (appId != null) {
                            // The existing session is logged out before the interactive login
                            // starts, and the refresh is requested only after loginInteractive
                            // returns.
                            GitHubService.getInstance().logout()
                            GitHubService.getInstance().loginInteractive(project, appId)
                            preconditionsService.refreshPreconditions()
                        }
                    }) {
                        horizontalAlignCenter()
                        gaps {
                            xLarge {
                                top()
                            }
                        }
                    }
                }
            }
        ) {
            horizontalAlignCenter()  // Center the panel in the available space
            init()
        }
    }

    private fun Panel.chatNotEnabledPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        // Joining with br renders the title and the three description lines as separate lines in
        // one text component.
        text(
            listOf(
                Text.CHAT_NOT_ENABLED_TITLE,
                Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_1,
                Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_2,
                Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_3
            ).joinToString("<br>")
        ).apply {
            init()
        }
    }

    private fun Panel.retryButton(init: Cell<out JComponent>.() -> Unit = {}) = row {
        // Clicking only asks the service to re-evaluate the preconditions; this panel's own
        // content stays as built.
        button(Text.RETRY, {
            preconditionsService.refreshPreconditions()
        }) {
            init()
        }
    }

    /**
     * The 30-unit gap goes through JBUI.scale, so it grows with the IDE scale factor, for example
     * 60 pixels at 200 percent.
     */
    private fun Spacing.xLarge(init: Spacing.Size.() -> Unit = {}) {
        this.Size(JBUI.scale(30)).init()
    }

    companion object {
        /**
         * Each value is read from CopilotBundleEx when the Text object is first initialized and is
         * kept for the rest of the run.
         */
        object Text {
            val CHECKING_TITLE = CopilotBundleEx.Precondition.Panel.Checking.title
            val CHECKING_DESCRIPTION = CopilotBundleEx.Precondition.Panel.Checking.description
            val CHAT_NOT_ENABLED_TITLE = CopilotBundleEx.Precondition.ChatEnabled.title
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_1 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine1
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_2 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine2
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_3 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine3
            val CHAT_NOT_ENABLED_LINK_TEXT = CopilotBundleEx.Precondition.ChatEnabled.linkText

            val TOKEN_FAILED_TITLE = CopilotBundleEx.Precondition.Token.title
            val TOKEN_FAILED_DESCRIPTION = CopilotBundleEx.Precondition.Token.description
            val TOKEN_FAILED_BUTTON_TEXT = CopilotBundleEx.Precondition.Token.authorize

            val RETRY = CopilotBundleEx.Precondition.Panel.retry

            // Retry-related string resources
            val RETRYING = CopilotBundleEx.Precondition.Panel.retrying
        }

        /**
         * This is the largest rendered width among the listed strings in Font.xxLarge; with one
         * entry it is simply the width of the chat-not-enabled title.
         */
        private val preconditionPanelWidth = listOf(
            Text.CHAT_NOT_ENABLED_TITLE
        ).maxOf { widthForFont(it, Font.xxLarge) }

        /**
         * The title goes into a plain JLabel in its own row, and the caller's init styles the cell
         * that holds it.
         */
        private fun Panel.preconditionTitle(
            title: String,
            init: Cell<out JComponent>.() -> Unit = {}
        ): Row = row {
            preconditionCell(JLabel(title), init)
        }

        /**
         * The component is added as the row's cell and init is run against that cell, so callers
         * can set alignment and gaps in one place.
         */
        private fun Row.preconditionCell(
            component: JComponent,
            init: Cell<out JComponent>.() -> Unit = {}
        ): Cell<JComponent> = cell(component) {
            init()
        }
    }
}
