/*
 * Builds a left-aligned Retry button in its own panel and adds it to the parent row as a
 * precondition cell, with the caller's init customizing that cell. A click swaps the label to the
 * retrying text and disables the button. It then asks the panel's preconditions service to
 * refresh, and the button is restored once the refresh completes.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.preconditionCell
import com.github.cyvotia.ui.component.Panel.panelBuilder
import com.github.cyvotia.ui.dsl.button
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent
import javax.swing.SwingUtilities

internal class RetryButtonRowLambda(private val panel: ChatPreconditionsPanel, private val init: (Cell<JComponent>).() -> Unit) :
    (Row) -> Unit {
    override fun invoke(parentRow: Row) {
        val retryButtonPanel = panelBuilder {
            row {
                button(
                    text = Text.RETRY,
                    actionListener = { button ->
                        button.text = Text.RETRYING
                        button.isEnabled = false

                        panel.preconditionsService.refreshPreconditions {
                            // Swing components belong to the event dispatch thread, so the reset
                            // is queued there rather than run in the completion callback's own
                            // context.
                            SwingUtilities.invokeLater {
                                button.text = Text.RETRY
                                button.isEnabled = true
                            }
                        }
                    },
                    init = { horizontalAlignLeft() },
                )
            }
        }

        preconditionCell(parentRow, retryButtonPanel, init)
    }
}
