/*
 * Keeps the chat UI's spacing, border, icon-size and color constants in nested singleton objects.
 * Margins holds pixel counts, Borders builds Swing Border instances from those counts and from
 * Colors, and Colors defines JBColor pairs (light value first, dark value second). Each object's
 * properties are computed when that object is first accessed, so the old/new UI choice made
 * through forUi is fixed for the rest of the session. Derived values read from
 * JBColor.background(), JBColor.GRAY and the darkVariant of earlier colors are also captured as
 * fixed RGB integers at that moment.
 */
package com.github.cyvotia.style

import com.github.cyvotia.platform.utils.UiVersionUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

object Style {
    /**
     * Plain pixel counts, with no scaling applied, read by Borders and by callers that lay out
     * components by hand.
     */
    object Margins {
        object Message {
            const val horizontal = 12
            const val top = 16
            const val bottom = 20
            /**
             * Serves as the left, right and bottom inset of MessageHeaderBorder, while that
             * border's top comes from top instead.
             */
            const val header = 12
        }
        object OnboardingPage {
            const val top = 16
            const val horizontal = 32
        }
        object OnboardingTitle {
            const val bottom = 8
        }
        /**
         * The First and Last code-block borders use vertical on one side only, and horizontal on
         * both sides.
         */
        object CodeBlock {
            const val vertical = 16
            const val horizontal = 6
        }
        object ToolBar {
            const val horizontal = 9
            const val vertical = 7
        }

        object ChatInputPanelBorder {
            const val horizontal = 12
            const val vertical = 12
        }

        object InputArea {
            const val horizontal = 12
            const val verticalTop = 12
            /**
             * Bottom padding is 2 px more than the top padding (14 vs 12) inside
             * ChatInputTextAreaInternalBorder.
             */
            const val verticalBottom = 14
        }

        object InputControlPanel {
            const val horizontal = 9
            const val vertical = 5
        }

        object FollowUp {
            const val horizontal = 12
            const val vertical = 16
        }

        object Avatar {
            const val horizontal = 6
        }

        object CodeBlockControlPanel {
            const val horizontal = 5
            const val vertical = 5
        }
    }

    /**
     * BorderFactory arguments run top, left, bottom, right. Each val here is one instance that
     * every component assigned to it shares. The two functions build a new border on each call.
     */
    object Borders {
        val CodeBlockOuterBorder: Border = BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        /**
         * Draws the left, right and bottom edges only, so a block placed under another outlined
         * block gets a 1 px seam rather than 2 px.
         */
        val CodeBlockOuterBorderNoTop: Border = BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.CodeBlock.Border)
        /**
         * Pads 16 px below and 6 px on each side, with nothing on top. CodeBlockOuterBorderLast
         * mirrors this with 16 px above, and NoVerticals keeps only the 6 px sides.
         */
        val CodeBlockOuterBorderFirst: Border = BorderFactory.createEmptyBorder(
            0, Margins.CodeBlock.horizontal,
            Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal
        )
        val CodeBlockOuterBorderLast: Border = BorderFactory.createEmptyBorder(
            Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal,
            0, Margins.CodeBlock.horizontal
        )
        val CodeBlockOuterBorderNoVerticals: Border = BorderFactory.createEmptyBorder(
            0, Margins.CodeBlock.horizontal,
            0, Margins.CodeBlock.horizontal
        )
        /**
         * Only top and right are padded, by 5 px each; left and bottom stay 0.
         */
        val CodeBlockControlPanelBorder: Border = BorderFactory.createEmptyBorder(
            Style.Margins.CodeBlockControlPanel.vertical, 0,
            0, Style.Margins.CodeBlockControlPanel.horizontal
        )

        val DefaultHorizontalBorder: Border = BorderFactory.createEmptyBorder(
            0, Margins.Message.horizontal, 0, Margins.Message.horizontal
        )

        val NotificationBelowEmptyMessageBorder: Border = BorderFactory.createEmptyBorder(
            4,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )

        val NotificationBelowContentBorder: Border = BorderFactory.createEmptyBorder(
            Margins.Message.top,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )

        /**
         * The bottom inset uses integer arithmetic: 2 * 16 / 4 = 32 / 4 = 8 px.
         */
        val OnboardingPageBorder: Border = BorderFactory.createEmptyBorder(
            0, Margins.OnboardingPage.horizontal,
            2 * Margins.Message.top / 4,
            Margins.OnboardingPage.horizontal
        )

        val OnboardingTitle: Border = BorderFactory.createEmptyBorder(
            Margins.OnboardingPage.top,
            0,
            Margins.OnboardingTitle.bottom,
            0
        )

        val MessageHeaderBorder: Border = BorderFactory.createEmptyBorder(
            Margins.Message.top,
            Margins.Message.header,
            Margins.Message.header,
            Margins.Message.header
        )

        /**
         * The outer matte draws a 1 px separator line on top, and the inner empty border adds 20
         * px below. The component's total insets are top 1, bottom 20, sides 0.
         */
        val MessageBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.Separators),
            BorderFactory.createEmptyBorder(0, 0, Margins.Message.bottom, 0)
        )

        val TopMessageBorder: Border = BorderFactory.createEmptyBorder(
            0, 0, Margins.Message.top, 0
        )

        val UserNameBorder: Border = BorderFactory.createEmptyBorder(
            0, Margins.Avatar.horizontal, 0, 0
        )

        /**
         * Separator lines on top and bottom plus 7/9 px padding give total insets of 8 px
         * vertically and 9 px horizontally.
         */
        val ToolBarBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.Separators),
            BorderFactory.createEmptyBorder(
                Margins.ToolBar.vertical, Margins.ToolBar.horizontal,
                Margins.ToolBar.vertical, Margins.ToolBar.horizontal
            )
        )

        val ToolBarActionButtonPanelBorder: Border = BorderFactory.createEmptyBorder(
            0, Margins.Avatar.horizontal, 0, 0
        )

        val ChatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(
            0, 0, 1, 0,
            Colors.Separators
        )

        val ChatInputPanelOutsideBorder: Border = BorderFactory.createEmptyBorder(
            Style.Margins.ChatInputPanelBorder.vertical, Style.Margins.ChatInputPanelBorder.horizontal,
            Style.Margins.ChatInputPanelBorder.vertical, Style.Margins.ChatInputPanelBorder.horizontal
        )

        val ChatInputTextAreaInternalBorder: Border = BorderFactory.createEmptyBorder(
            Style.Margins.InputArea.verticalTop,
            Style.Margins.InputArea.horizontal,
            Style.Margins.InputArea.verticalBottom,
            Style.Margins.InputArea.horizontal
        )

        val ChatInputControlPanelBorder: Border = BorderFactory.createEmptyBorder(
            Style.Margins.InputControlPanel.vertical, Style.Margins.InputControlPanel.horizontal,
            Style.Margins.InputControlPanel.vertical, Style.Margins.InputControlPanel.horizontal
        )

        /**
         * The top inset is negative, so layout places the panel's children 4 px above its own top
         * edge.
         */
        val ReferencesPanelBorder: Border = BorderFactory.createEmptyBorder(
            -4, 8,
            8, 8
        )

        val FollowUpBorder: Border = BorderFactory.createEmptyBorder(
            Style.Margins.FollowUp.vertical,
            Style.Margins.FollowUp.horizontal,
            4,
            Style.Margins.FollowUp.horizontal
        )

        val CollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(
            16, 0,
            4, 0
        )

        val BannerInformationPanelBorder: Border = BorderFactory.createEmptyBorder(
            2, 4, 2, 4
        )

        val BannerDetailItemBorder: Border = BorderFactory.createEmptyBorder(
            0, 0, 8, 0
        )

        val BannerDetailItemIconBorder: Border = BorderFactory.createEmptyBorder(
            2, 5, 0, 2
        )

        val BannerDetailItemTitleBorder: Border = BorderFactory.createEmptyBorder(
            0, 6, 0, 0
        )

        val BannerDetailItemDescriptionBorder: Border = BorderFactory.createEmptyBorder(
            5, 6, 0, 0
        )

        /**
         * Builds a new border on every call: a 1 px line in the given color, then 4 px vertical
         * and 5 px horizontal padding. Total insets are 5 top and bottom, 6 left and right.
         */
        fun bannerTopPanelBorder(color: Color): Border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color),
            BorderFactory.createEmptyBorder(4, 5, 4, 5)
        )

        /**
         * Leaves out the top edge of the colored outline. Total insets come to top 7, left and
         * right 8, bottom 11.
         */
        fun bannerDetailPanelBorder(color: Color): Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 1, 1, color),
            BorderFactory.createEmptyBorder(7, 7, 10, 7)
        )

        val ChatSessionPopupBorder: Border = BorderFactory.createEmptyBorder(8, 0, 8, 7)
        /**
         * The matte paints a 7 px wide stripe on the left and a 1 px line on top in
         * SEPARATOR_COLOR. With the padding inside it, total insets are top 5 and left 14.
         */
        val ChatSessionPopupSeparatorBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 7, 0, 0, Colors.SEPARATOR_COLOR),
            BorderFactory.createEmptyBorder(4, 7, 0, 0)
        )
        val RecentConversationsPanelBorder: Border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
        val RecentConversationsPanelTitleBorder: Border = BorderFactory.createEmptyBorder(0, 12, 4, 12)
        val ChatSessionOptionIconBorder: Border = BorderFactory.createEmptyBorder(0, 12, 0, 6)
        val ChatSessionOptionSecondaryTextBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val ChatSessionOptionBorder: Border = BorderFactory.createEmptyBorder(4, 0, 4, 4)
        val AllConversationComponentBorder: Border = BorderFactory.createEmptyBorder(8, 0, 8, 7)
    }

    object Icons {
        const val size = 24
    }

    /**
     * Each JBColor(light, dark) pair shows its first RGB value in light themes and its second in
     * dark themes.
     */
    @Suppress("ktlint:standard:no-multi-spaces")
    object Colors {

        val BLUE = JBColor(0x4976E1, 0x4976E1)
        val GREY = JBColor(0xCACCD4, 0x4F5156)

        /**
         * Greyscale ramp from GREY_1 to GREY_14. Its dark variants are read further down through
         * darkVariant.rgb to build the new-UI palette.
         */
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

        val YELLOW_1 = JBColor(0xA46704, 0x3D3223)
        val YELLOW_2 = JBColor(0xC27D04, 0x5E4D33)
        val YELLOW_6 = JBColor(0xFED277, 0xD6AE58)
        val YELLOW_9 = JBColor(0xFFF6DE, 0xF7DE8B)

        /**
         * Uses the look-and-feel color registered under the given key when one exists, and
         * otherwise falls back to the Gray pair.
         */
        val SECONDARY_TEXT: JBColor =
            JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))

        val SEPARATOR_COLOR: JBColor = JBColor.namedColor(
            "Component.separatorColor",
            JBColor(Gray.xCD, Gray.x4D)
        )

        /**
         * forUi runs once, when Colors is first accessed. Switching the new UI on or off later
         * does not change this value.
         */
        val SELECTED_CONVERSATION = forUi(
            old = JBColor(0x2675BF, 0x2F65CA),
            new = JBColor(0x3574F0, 0x3574F0),
        )

        val MultiUIGrey3 = forUi(
            old = JBColor(0xF9FAFB, 0x424548),
            new = JBColor(0xEBECF0, 0x393B40)
        )

        /**
         * The dark value is the current background darkened once at initialization and stored as a
         * fixed int. A later theme change does not recompute it.
         */
        val Separators = JBColor(0xD3D5DB, JBColor.background().darker().rgb)
        val FollowUp = JBColor(0x315FBD, 0x6B9BFA)

        object Message {
            val UserMessageBackground = forUi(
                old = JBColor(0xF9FAFB, 0x424548),
                new = JBColor(0xEBECF0, 0x393B40)
            )

            // Inline code
            val InlineCode = JBColor(0xA31615, 0xD7BA7D)
        }

        object CodeBlock {
            /**
             * The dark value is JBColor.GRAY darkened once and frozen as an RGB int, in the same
             * way as Separators.
             */
            val Border = JBColor(0xD3D5DB, JBColor.GRAY.darker().rgb)

            object ControlPanel {
                val BackGround = forUi(
                    old = JBColor(0xEBEBEB, 0x444A4D),
                    new = JBColor(0xF9FAFB, 0x27282E)
                )
            }

            object Banner {
                /**
                 * YELLOW_1 and YELLOW_2 are declared earlier in Colors, so they are already
                 * initialized when these nested objects read their darkVariant. The new-UI dark
                 * backgrounds therefore equal 0x3D3223 and 0x5E4D33.
                 */
                val WarningBackground = forUi(
                    old = JBColor(0xF9F78E, 0x5A5221),
                    new = JBColor(0xFFF6DE, YELLOW_1.darkVariant.rgb)
                )

                val WarningBorder = forUi(
                    old = JBColor(0xBAB824, 0xA69F63),
                    new = JBColor(0xFED277, YELLOW_2.darkVariant.rgb)
                )
            }
        }

        object InputArea {
            /**
             * Refers to the same instance as BLUE, and UnfocusedBorder to the same instance as
             * GREY.
             */
            val FocusedBorder = BLUE
            val UnfocusedBorder = GREY
            /**
             * In the new UI the dark value is GREY_3's dark value, 0x393B40. References.Background
             * reuses the same pairs.
             */
            val ToolBarBackground = forUi(
                old = JBColor(0xF9FAFB, 0x424548),
                new = JBColor(0xEBECF0, GREY_3.darkVariant.rgb)
            )
            object References {
                val Background = forUi(
                    old = JBColor(0xF9FAFB, 0x424548),
                    new = JBColor(0xEBECF0, GREY_3.darkVariant.rgb)
                )
                // On the old UI this is the GREY instance itself; on the new UI its dark value is
                // taken from GREY_5.
                val Border = forUi(
                    old = GREY,
                    new = JBColor(0xD3D5DB, GREY_5.darkVariant.rgb)
                )
            }
        }

        object PromptTemplates {
            val Selection = BLUE
            val HoveredSelection: Color = JBColor.WHITE
        }

        object Waitlist {
            val text = JBColor(0x24292F, 0xFFFFFF)
            val buttonForeground = JBColor(0xFFFFFF, 0xFFFFFF)
            val buttonBackground = JBColor(0x3574F0, 0x3574F0)
        }
    }

    /**
     * Returns one of the two given colors and never builds a new one. It is private to Style, but
     * the nested Colors objects can still call it. Each property that uses it evaluates
     * isNewUIEnabled() exactly once, when that property is initialized.
     */
    private fun forUi(old: JBColor, new: JBColor) =
        if (UiVersionUtil.isNewUIEnabled()) new else old
}
