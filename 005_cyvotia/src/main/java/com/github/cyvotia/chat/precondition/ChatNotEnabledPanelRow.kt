/*
 * Builds a nested panel of a title, three description lines and a link, then places it in the row
 * it is invoked on through preconditionCell. Because the class is a function of Row, an instance
 * can be passed wherever a row-building lambda is expected, and the caller's init customizer goes
 * along to the precondition cell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.preconditionCell
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.preconditionTitle
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.component.Panel as ComponentPanel
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent

/**
 * Fills a row with the "chat not enabled" precondition panel.
 */
internal class ChatNotEnabledPanelRow(
    private val init: Cell<out JComponent>.() -> Unit
) : (Row) -> Unit {

    override fun invoke(row: Row) {
        // The whole inner panel is built first so that it can be handed to preconditionCell as one
        // component.
        val chatNotEnabledPanel = ComponentPanel.panelBuilder {

            preconditionTitle(
                Text.CHAT_NOT_ENABLED_TITLE
            ) {
                gaps {
                    medium {
                        top()
                    }
                }
            }

            // Rows appear in call order, so these three lines stay beneath the title and above the
            // link.
            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_1)
            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_2)
            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_3)

            row {
                html("<a href=\"https://help.example/enable\">${Text.CHAT_NOT_ENABLED_LINK_TEXT}</a>") {
                    horizontalAlignLeft()
                    font(Font.medium)
                    colored(Style.Colors.Waitlist.text)
                    gaps {
                        medium {
                            top()
                        }
                    }
                }
            }
        }

        row.preconditionCell(chatNotEnabledPanel, init)
    }

    /**
     * Adds one row holding one label; noGaps keeps these lines packed together, while the title
     * and the link each get a medium top gap.
     */
    private fun Panel.description(text: String) =
        row {
            label(text) {
                horizontalAlignLeft()
                font(Font.medium)
                colored(Style.Colors.Waitlist.text)
                noGaps()
            }
        }
}
