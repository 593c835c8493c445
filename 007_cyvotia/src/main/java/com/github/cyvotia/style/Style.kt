/*
 * Holds fixed pixel margins for the chat message layout and builds Swing borders from them, so
 * every border reads its sizes from the Margins constants. The Borders values are created once,
 * when that object is first used, and are then shared by whatever components take them. The
 * margins are plain ints and are not passed through any scaling here.
 */
package com.github.cyvotia.style

import com.intellij.ui.JBColor

import javax.swing.BorderFactory
import javax.swing.border.Border

object Style {
    object Margins {
        object Message {
            const val vertical = 16
            const val horizontal = 12
            const val header = 8
        }

        object CodeBlock {
            const val horizontal = 6
            const val vertical = 16
        }

        object Avatar {
            const val horizontal = 6
        }
    }

    object Borders {
        /**
         * The first border passed is the outside one. So 16 px of empty space above and below, and
         * 6 px at each side, sits outside a 1 px gray line that wraps the content.
         */
        val CodeBlockOuterBorder: Border = BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createEmptyBorder(
                Margins.CodeBlock.vertical,
                Margins.CodeBlock.horizontal,
                Margins.CodeBlock.vertical,
                Margins.CodeBlock.horizontal
            ),
            javax.swing.BorderFactory.createLineBorder(JBColor.GRAY.darker(), 1)
        )

        val DefaultHorizontalBorder: Border = javax.swing.BorderFactory.createEmptyBorder(
            0,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )

        /**
         * The header gets the full 16 px on top but only 8 px below, so it sits closer to the
         * message body than to the message above it.
         */
        val MessageHeaderBorder: Border = javax.swing.BorderFactory.createEmptyBorder(
            Margins.Message.vertical,
            Margins.Message.horizontal,
            Margins.Message.header,
            Margins.Message.horizontal
        )

        /**
         * The outer matte border draws only a 1 px bottom line. The inner empty border adds 16 px
         * below the content, so the separator line falls beneath that padding.
         */
        val MessageBorder: Border = javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, JBColor.PanelBackground.darker()),
            javax.swing.BorderFactory.createEmptyBorder(
                0,
                0,
                Margins.Message.vertical,
                0
            )
        )

        /**
         * Only a left gap, the avatar margin of 6, between the user name and what precedes it.
         */
        val UserNameBorder: Border = javax.swing.BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)
    }

    object Icons {
        const val size = 24
    }
}
