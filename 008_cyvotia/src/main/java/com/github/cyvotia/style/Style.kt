/*
 * Holds the chat UI's shared layout numbers, Swing borders and theme colours as constants that
 * panels read directly. Margins supplies pixel values; Borders builds empty, line and matte
 * borders from them and from two Colors entries; Colors pairs a light and a dark value in each
 * JBColor. Some colours go through forUi, which picks an old-UI or new-UI colour once, when the
 * nested object holding it is first initialized. The chosen colour is then kept, so a later change
 * of UiVersionUtil.isNewUIEnabled() does not affect values already read.
 */
package com.github.cyvotia.style

import com.github.cyvotia.platform.utils.UiVersionUtil
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

/**
 * Defines the style for the majority of the chat UI.
 */
internal object Style {

    /**
     * Each entry is a const val, so the compiler inlines it where it is used, and any code that
     * uses it must be recompiled after a change.
     */
    object Margins {
        object Avatar {
            const val horizontal = 6
        }

        object Message {
            const val horizontal = 12
            const val top = 16
            const val bottom = 20
            const val header = 12
        }

        object OnboardingPage {
            const val top = 16
            const val horizontal = 32
        }

        object OnboardingTitle {
            const val bottom = 8
        }

        object CodeBlock {
            const val vertical = 16
            const val horizontal = 6
        }

        object ToolBar {
            const val horizontal = 9
            const val vertical = 2
        }

        /**
         * The margins around the border of the chat input panel.
         */
        object ChatInputPanelBorder {
            const val horizontal = 12
            const val vertical = 12
        }

        /**
         * The margins around the chat input text area.
         */
        object InputArea {
            const val horizontal = 12
            const val verticalTop = 12
            const val verticalBottom = 14
        }

        /**
         * The margins around the chat input control panel.
         */
        object InputControlPanel {
            const val horizontal = 9
            const val vertical = 5
        }

        /**
         * The margins around the chat input Follow Up panel
         */
        object FollowUp {
            const val horizontal = 12
            const val vertical = 16
        }

        /**
         * The margins around the code block control panel.
         */
        object CodeBlockControlPanel {
            const val horizontal = 5
            const val vertical = 5
        }
    }

    object Borders {
        /**
         * In a compound border the empty border is the outer one and the 1-pixel line is drawn
         * inside it, so the total insets are 17 at top and bottom and 7 at left and right.
         */
        val CodeBlockOuterBorder: Border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(
                        Margins.CodeBlock.vertical,
                        Margins.CodeBlock.horizontal,
                        Margins.CodeBlock.vertical,
                        Margins.CodeBlock.horizontal
                ),
                BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        )
        /**
         * The same as CodeBlockOuterBorder except that the top margin is 0, giving insets of 1
         * top, 17 bottom and 7 at each side.
         */
        val CodeBlockOuterBorderFirst: Border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(
                        0,
                        Margins.CodeBlock.horizontal,
                        Margins.CodeBlock.vertical,
                        Margins.CodeBlock.horizontal
                ),
                BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        )
        /**
         * The same as CodeBlockOuterBorder except that the bottom margin is 0, giving insets of 17
         * top, 1 bottom and 7 at each side.
         */
        val CodeBlockOuterBorderLast: Border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(
                        Margins.CodeBlock.vertical,
                        Margins.CodeBlock.horizontal,
                        0,
                        Margins.CodeBlock.horizontal
                ),
                BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        )

        /**
         * Both vertical margins are 0, so only the line adds height: 1 pixel above and 1 below.
         */
        val CodeBlockOuterBorderNoVerticals: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(
                0,
                Margins.CodeBlock.horizontal,
                0,
                Margins.CodeBlock.horizontal
            ),
            BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        )

        /**
         * The two control panel borders differ only in top inset, 21 against 5; both leave 11
         * pixels on the right.
         */
        val CodeBlockControlPanelBorder = BorderFactory.createEmptyBorder(21, 0, 0, 11)
        val CodeBlockControlPanelBorderWithoutTop = BorderFactory.createEmptyBorder(5, 0, 0, 11)

        val DefaultHorizontalBorder = BorderFactory.createEmptyBorder(0, Margins.Message.horizontal, 0, Margins.Message.horizontal)
        val OnboardingPageBorder: Border = BorderFactory.createEmptyBorder(0, Margins.OnboardingPage.horizontal, Margins.OnboardingTitle.bottom, Margins.OnboardingPage.horizontal)
        val OnboardingTitle = BorderFactory.createEmptyBorder(Margins.Message.top, 0, Margins.OnboardingTitle.bottom, 0)
        val MessageHeaderBorder = BorderFactory.createEmptyBorder(Margins.Message.top, Margins.Message.header, Margins.Message.header, Margins.Message.header)
        /**
         * A 1-pixel top rule in the separator colour sits outside a bottom gap, so the insets are
         * 1 on top and 20 at the bottom.
         */
        val MessageBorder: Border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.Separators),
                BorderFactory.createEmptyBorder(0, 0, Margins.Message.bottom, 0)
        )
        val TopMessageBorder: Border = BorderFactory.createEmptyBorder(0, 0, Margins.Message.top, 0)
        val UserNameBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)
        /**
         * The lines at top and bottom plus the padding give 3 pixels of inset above and below and
         * 9 at each side.
         */
        val ToolBarBorder: Border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.Separators),
                BorderFactory.createEmptyBorder(Margins.ToolBar.vertical, Margins.ToolBar.horizontal, Margins.ToolBar.vertical, Margins.ToolBar.horizontal)
        )
        /**
         * Only a 1-pixel bottom rule, with no padding.
         */
        val ChatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.Separators)

        /**
         * The default margins around the chat input panel's content.
         */
        val ChatInputPanelOutsideBorder: Border = BorderFactory.createEmptyBorder(Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal, Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal)

        /**
         * The default margins around the chat input text area.
         */
        val ChatInputTextAreaInternalBorder: Border = BorderFactory.createEmptyBorder(Margins.InputArea.verticalTop, Margins.InputArea.horizontal, Margins.InputArea.verticalBottom, Margins.InputArea.horizontal)

        /**
         * The default margins around the chat input control panel.
         */
        val ChatInputControlPanelBorder: Border = BorderFactory.createEmptyBorder(Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal, Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal)

        /**
         * The default margins around the references panel.
         */
        val ReferencesPanelBorder: Border = BorderFactory.createEmptyBorder(-4, 8, 8, 8)
        /**
         * The literals are not taken from Margins.FollowUp, so changing those constants does not
         * change this border, even though the top of 16 and sides of 12 match them.
         */
        val FollowUpBorder: Border = BorderFactory.createEmptyBorder(16,
                12, 4, 12)

        /**
         * Shares the message top margin of 16 but has its own bottom inset of 4.
         */
        val CollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(
            Margins.Message.top, 0, 4, 0
        )
    }

    object Icons {
        const val size = 24
    }

    /**
     * Each JBColor takes the light-theme value first and the dark-theme value second. Values built
     * with forUi are chosen when this object is first initialized.
     */
    object Colors {
        val BLUE = JBColor(0x4976E1, 0x4976E1)
        val GREY = JBColor(0xCACCD4, 0x4F5156)
        val GREY_1 = JBColor(0x000000, 0x1E1F22)
        val GREY_2 = JBColor(0x27282E, 0x2B2D30)
        val GREY_3 = JBColor(0x383A42, 0x393B40)
        val GREY_4 = JBColor(0x494B57, 0x43454A)
        val GREY_5 = JBColor(0x5A5D6B, 0x4E5157)
        val GREY_6 = JBColor(0x6C707E, 0x5A5D63)
        val GREY_7 = JBColor(0x818594, 0x6F737A)
        val GREY_8 = JBColor(0xA8ADBD, 0x868A91)
        val GREY_9 = JBColor(0xC9CCD6, 0x9DA0A8)
        val GREY_10 = JBColor(0xD3D5DB, 0xB4B8BF)
        val GREY_11 = JBColor(0xDFE1E5, 0xCED0D6)
        val GREY_12 = JBColor(0xEBECF0, 0xDFE1E5)
        val GREY_13 = JBColor(0xF7F8FA, 0xF0F1F2)
        val GREY_14 = JBColor(0xFFFFFF, 0xFFFFFF)
        /**
         * Built with the same arguments as Message.UserMessageBackground, but as a separate
         * instance, so changing one does not change the other.
         */
        val MultiUIGrey3 = forUi(oldUIColor=JBColor(0xF9FAFB, 0x424548),newUIColor=JBColor(0xEBECF0, 0x393B40))

        object Message {
            val UserMessageBackground = forUi(oldUIColor=JBColor(0xF9FAFB, 0x424548),newUIColor=JBColor(0xEBECF0, 0x393B40))

            val InlineCode = JBColor(0xA31615, 0xD7BA7D)
        }

        object CodeBlock {
            object ControlPanel {
                val BackGround = forUi(oldUIColor= JBColor(0xEBEBEB, 0x444A4D), newUIColor=JBColor(0xF9FAFB, 0x27282E))
            }

            /**
             * The dark value is JBColor.GRAY darkened once, and its rgb int is read once, when
             * this object is initialized.
             */
            val Border = JBColor(0xD3D5DB, JBColor.GRAY.darker().rgb)
        }

        /**
         * The chat input area in the Copilot Tool Windows.
         */
        object InputArea {
            val FocusedBorder = BLUE
            val UnfocusedBorder = GREY

            /**
             * The background of the control panel at the bottom of the input panel.
             */
            val ToolBarBackground = forUi(oldUIColor = JBColor(0xF9FAFB, 0x424548),
                    newUIColor=JBColor(0xEBECF0, GREY_3.darkVariant.rgb))

            // Reference variants
            object References {
                val Background = forUi(oldUIColor = JBColor(0xF9FAFB, 0x424548), newUIColor = JBColor(0xEBECF0, GREY_3.darkVariant.rgb))
                // The arguments are positional: GREY is the old-UI colour and the explicit JBColor
                // is the new-UI colour.
                val Border = forUi(GREY, JBColor(0xD3D5DB, GREY_5.darkVariant.rgb))
            }
        }

        object PromptTemplates {
            val Selection = BLUE
            /**
             * Plain JBColor.WHITE, declared as Color, unlike the other entries.
             */
            val HoveredSelection: Color = JBColor.WHITE
        }

        object Waitlist {
            val text = JBColor(0x24292F, 0xFFFFFF)
            /**
             * Light and dark values are equal, so these button colours do not change with the
             * theme.
             */
            val buttonForeground = JBColor(0xFFFFFF, 0xFFFFFF)
            val buttonBackground = JBColor(0x3574F0, 0x3574F0)
        }

        /**
         * The dark value comes from the current background darkened and converted to an int once,
         * so it does not follow later theme background changes. MessageBorder, ToolBarBorder and
         * ChatMessageScrollPaneBorder draw their rules with this colour.
         */
        val Separators = JBColor(0xD3D5DB, JBColor.background().darker().rgb)
        val FollowUp = JBColor(0x315FBD, 0x6B9BFA)

    }

    /**
     * Both colours are already built before the call, and the one not chosen is dropped. Because
     * each caller is a property initializer, the check runs once per property.
     */
    private fun forUi(oldUIColor: JBColor, newUIColor: JBColor): JBColor {
        return if (UiVersionUtil.isNewUIEnabled()) newUIColor else oldUIColor
    }
}
