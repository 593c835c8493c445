package com.github.cyvotia.style

import com.github.cyvotia.platform.utils.UiVersionUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

/**
 * Groups the UI's colors, borders and sizes into nested objects. Each nested object is set up
 * once, on first access, so every forUi choice and every .rgb snapshot below stays fixed for the
 * rest of the session. The suppression covers the whole object because nearly every value is a
 * literal.
 */
@Suppress("MagicNumber")
object Style {
    object Colors {
        // Basic colors:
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
        val YELLOW_1 = JBColor(0xA46704, 0x3D3223)
        val YELLOW_2 = JBColor(0xC27D04, 0x5E4D33)
        val YELLOW_6 = JBColor(0xFED277, 0xD6AE58)
        val YELLOW_9 = JBColor(0xFFF6DE, 0xF7DE8B)
        // Text colors:
        val PRIMARY_TEXT: JBColor = JBColor.namedColor("Label.foreground", JBColor(0x000000, 0xDFE1E5))
        /**
         * In the old UI this follows the theme key Component.infoForeground, falling back to a
         * gray pair. In the new UI it uses GREY_6 in light themes and GREY_9 in dark ones, and
         * each of those keeps its own light/dark switch.
         */
        val SECONDARY_TEXT = forUi(
            JBColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78)),
            JBColor(GREY_6, GREY_9),
        )
        val SEPARATOR_COLOR: JBColor = JBColor.namedColor("Component.separatorColor", JBColor(Gray.xCD, Gray.x4D))
        /**
         * forUi picks one of the two pairs when Colors first loads. Switching UI mode later does
         * not change the value.
         */
        val SELECTED_CONVERSATION = forUi(JBColor(0x2675BF, 0x2F65CA), JBColor(0x3574F0, 0x3574F0))

        val MultiUIGrey3 = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))

        /**
         * Only the light value is a literal. The dark value is the current background darkened
         * once when Colors loads and stored as a fixed RGB, so it does not follow later theme
         * changes.
         */
        val Separators = JBColor(0xD3D5DB, JBColor.background().darker().rgb)
        val FollowUp = JBColor(0x315FBD, 0x6B9BFA)

        object Message {
            val UserMessageBackground = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))
            val InlineCode = JBColor(0xA31615, 0xD7BA7D)
        }

        object InlineChat {
            /**
             * Both arguments are built the same way, so the result is identical in either UI mode.
             * The dark value is Panel.background, or the gray fallback when that key is missing,
             * read once as a fixed RGB.
             */
            val background = forUi(
                JBColor(0xF9FAFB, JBColor.namedColor("Panel.background", JBColor(Gray.x99, Gray.x78)).rgb),
                JBColor(0xF9FAFB, JBColor.namedColor("Panel.background", JBColor(Gray.x99, Gray.x78)).rgb),
            )
            /**
             * Uses the darkened separator color in light themes and the plain separator color in
             * dark ones.
             */
            val border = JBColor(SEPARATOR_COLOR.darker(), SEPARATOR_COLOR)
        }


        object Notification {
            /**
             * Reads the platform's banner theme colors once, when Notification first loads.
             */
            val WarningBackground: Color = JBUI.CurrentTheme.Banner.WARNING_BACKGROUND
            val WarningBorder: Color = JBUI.CurrentTheme.Banner.WARNING_BORDER_COLOR
            val InfoBackground: Color = JBUI.CurrentTheme.Banner.INFO_BACKGROUND
            val InfoBorder: Color = JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR
        }

        object CodeBlock {
            /**
             * The dark value is the platform gray darkened once and stored as a fixed RGB.
             */
            val Border = JBColor(0xD3D5DB, JBColor.GRAY.darker().rgb)

            object ControlPanel {
                val BackGround = forUi(JBColor(0xEBEBEB, 0x444A4D), JBColor(0xF9FAFB, 0x27282E))
            }
        }

        object InputArea {
            /**
             * These alias BLUE and GREY, so they change whenever those colors change.
             */
            val FocusedBorder = BLUE
            val UnfocusedBorder = GREY
            /**
             * In the new UI, the light value is GREY_12's light value, whichever theme is active
             * when InputArea loads. GREY_3.darkVariant.rgb always takes GREY_3's dark value
             * regardless of theme.
             */
            val ToolBarBackground = forUi(JBColor(0xEBEBEB, 0x43474A), JBColor(0xEBECF0, GREY_3.darkVariant.rgb))
            val Background = forUi(
                JBColor(0xF9FAFB, JBColor.namedColor("Panel.background", JBColor(Gray.x99, Gray.x78)).rgb),
                JBColor(0xF9FAFB, JBColor.namedColor("Panel.background", JBColor(Gray.x99, Gray.x78)).rgb),
            )

            object References {
                val Background = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, GREY_3.darkVariant.rgb))
                // The old UI uses GREY directly. The new UI builds a fixed pair from GREY_10's
                // light value and GREY_5's dark value.
                val Border = forUi(GREY, JBColor(0xD3D5DB, GREY_5.darkVariant.rgb))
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

        object RemoteAgentAuth {
            val background = forUi(JBColor(0xFFFFFF, 0x2B2B2B), JBColor(0xFFFFFF, 0x1E1F22))
            val border = JBColor(0xEBEBEB, 0x444A4D)
            /**
             * This is a plain Color rather than a JBColor, so it is the same in light and dark
             * themes.
             */
            val authorizeButtonBackground = Color(0x3574F0)
        }
    }

    object Borders {
        /**
         * BorderFactory.createMatteBorder takes top, left, bottom and right insets, then the
         * color. createEmptyBorder uses the same inset order.
         */
        val CodeBlockOuterBorder: Border = BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)

        /**
         * This border has no bottom edge, and CodeBlockOuterBorderNoTop has no top edge. A banner
         * using this one, stacked directly above a block using that one, draws a single closed
         * frame with no doubled line between them.
         */
        val CodeBlockDiffBannerBorder: Border = BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.CodeBlock.Border)

        val CodeBlockOuterBorderNoTop: Border = BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.CodeBlock.Border)

        /**
         * With Margins.CodeBlock.horizontal = 6 this gives 0 top, 6 left, 16 bottom, 6 right. The
         * Last variant mirrors it with 16 on top, and NoVerticals keeps only the 6-pixel sides.
         */
        val CodeBlockOuterBorderFirst = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, 16, Margins.CodeBlock.horizontal)

        val CodeBlockOuterBorderLast = BorderFactory.createEmptyBorder(16, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)

        val CodeBlockOuterBorderNoVerticals = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)

        /**
         * Adds 5 on top and 5 on the right, with no left or bottom padding.
         */
        val CodeBlockControlPanelBorder = BorderFactory.createEmptyBorder(Margins.CodeBlockControlPanel.vertical, 0, 0, Margins.CodeBlockControlPanel.horizontal)

        val DefaultHorizontalBorder = BorderFactory.createEmptyBorder(0, Margins.Message.horizontal, 0, Margins.Message.horizontal)

        val NotificationBelowEmptyMessageBorder = BorderFactory.createEmptyBorder(
            4, // Top: 4
            Margins.Message.horizontal, // Left: Margins.Message.horizontal
            0, // Bottom: 0
            Margins.Message.horizontal, // Right: Margins.Message.horizontal
        )

        val NotificationBelowContentBorder = BorderFactory.createEmptyBorder(
            Margins.Message.top, //Top: Same as Margin.Message
            Margins.Message.horizontal, //Left: Margins.Message.horizontal
            0, //Bottom: 0
            Margins.Message.horizontal, //Right: Margins.Message.horizontal
        )

        /**
         * The bottom inset borrows OnboardingTitle.bottom (8), giving 0, 32, 8, 32.
         */
        val OnboardingPageBorder = BorderFactory.createEmptyBorder(
            0,
            Margins.OnboardingPage.horizontal,
            Margins.OnboardingTitle.bottom,
            Margins.OnboardingPage.horizontal,
        )

        val OnboardingTitle = BorderFactory.createEmptyBorder(16, 0, Margins.OnboardingTitle.bottom, 0)

        /**
         * Resolves to 16 top, 12 left, 12 bottom, 12 right, because Message.header equals
         * Message.horizontal.
         */
        val MessageHeaderBorder = BorderFactory.createEmptyBorder(
            Margins.Message.top,
            Margins.Message.horizontal,
            Margins.Message.header,
            Margins.Message.horizontal,
        )

        val TopMessageBorder = BorderFactory.createEmptyBorder(
            0,
            0,
            Margins.Message.top,
            0,
        )

        val UserNameBorder = BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)

        /**
         * The outer part draws 1-pixel separator lines on top and bottom. The inner part pads 7
         * vertically and 9 horizontally, so the total insets are 8 top and bottom and 9 at each
         * side.
         */
        val ToolBarBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.Separators),
            BorderFactory.createEmptyBorder(
                Margins.ToolBar.vertical,
                Margins.ToolBar.horizontal,
                Margins.ToolBar.vertical,
                Margins.ToolBar.horizontal,
            ),
        )

        val ToolBarActionButtonPanelBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val ChatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.Separators)

        val ActionButtonBorderRight = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        val ActionButtonBorderLeft = BorderFactory.createEmptyBorder(0, 4, 0, 0)
        /**
         * Arguments are top, left, bottom, right, so the horizontal value fills top and bottom and
         * the vertical value fills the sides. Both are 12 today, which gives 12 on every side.
         */
        val ChatInputPanelOutsideBorder = BorderFactory.createEmptyBorder(
            Margins.ChatInputPanelBorder.horizontal,
            Margins.ChatInputPanelBorder.vertical,
            Margins.ChatInputPanelBorder.horizontal,
            Margins.ChatInputPanelBorder.vertical,
        )
        /**
         * Resolves to 11 top, 11 at each side and 12 bottom.
         */
        val ChatInputTextAreaInternalBorder = BorderFactory.createEmptyBorder(
            Margins.InputArea.verticalTop,
            Margins.InputArea.horizontal,
            Margins.InputArea.verticalBottom,
            Margins.InputArea.horizontal,
        )
        /**
         * Resolves to 5 top and bottom and 9 at each side, from Message.header 12 minus 7 and
         * minus 3.
         */
        val ChatInputControlPanelBorder = BorderFactory.createEmptyBorder(
            Margins.InputControlPanel.vertical,
            Margins.InputControlPanel.horizontal,
            Margins.InputControlPanel.vertical,
            Margins.InputControlPanel.horizontal,
        )


        /**
         * Builds a new border on every call: a 1-pixel line in the given color on top, then empty
         * space below the content. With the defaults this is a Separators line plus 20 pixels of
         * bottom padding. Passing bottom = 0 leaves just the line.
         */
        fun messageBorder(color: JBColor = Colors.Separators, bottom: Int = Margins.Message.bottom): Border {
            return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, color),
                BorderFactory.createEmptyBorder(0, 0, bottom, 0),
            )
        }

        /**
         * Integer division gives -12 / 3 = -4. This negative top inset shifts the content 4 pixels
         * up into the space above it.
         */
        val ReferencesPanelBorder = BorderFactory.createEmptyBorder(-Margins.Message.header / 3, 8, 8, 8)

        /**
         * Resolves to 16 top, 12 at each side and 5 bottom.
         */
        val FollowUpBorder = BorderFactory.createEmptyBorder(
            Margins.FollowUp.vertical,
            Margins.Message.horizontal,
            5,
            Margins.Message.horizontal,
        )

        /**
         * Draws 1-pixel lines in the banner info border color above and below, then adds 12 pixels
         * of padding on every side inside them.
         */
        val InfoPanelBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR),
            BorderFactory.createEmptyBorder(
                Margins.Message.header,
                Margins.Message.horizontal,
                Margins.Message.header,
                Margins.Message.horizontal,
            ),
        )

        val ReferencesCollapsiblePanelBorder = BorderFactory.createEmptyBorder(16, Margins.Message.horizontal, 4, Margins.Message.horizontal)

        val StepsCollapsiblePanelBorder = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, 12, Margins.Message.horizontal)

        val BannerInformationPanelBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4)

        val BannerDetailItemBorder = BorderFactory.createEmptyBorder(0, 0, 8, 0)

        val BannerDetailItemIconBorder = BorderFactory.createEmptyBorder(2, 5, 0, 2)

        val BannerDetailItemTitleBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)

        val BannerDetailItemDescriptionBorder = BorderFactory.createEmptyBorder(5, 6, 0, 0)

        val ChatSessionPopupBorder = BorderFactory.createEmptyBorder(8, 0, 8, 7)

        /**
         * Matte insets are painted solid. This draws a 1-pixel top line and a 7-pixel band down
         * the left side in SEPARATOR_COLOR, then adds 4 top and 7 left of empty padding inside.
         */
        val ChatSessionPopupSeparatorBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 7, 0, 0, Colors.SEPARATOR_COLOR),
            BorderFactory.createEmptyBorder(4, 7, 0, 0),
        )

        val RecentConversationsPanelBorder = BorderFactory.createEmptyBorder(4, 0, 4, 0)

        val RecentConversationsPanelTitleBorder = BorderFactory.createEmptyBorder(0, 12, 4, 12)

        /**
         * Draws a 1-pixel line on all four sides plus 4 vertical and 5 horizontal padding. A new
         * border is built per call, so callers can pass any color.
         */
        fun bannerTopPanelBorder(color: Color): Border {
            return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(color),
                BorderFactory.createEmptyBorder(4, 5, 4, 5),
            )
        }

        /**
         * This border omits the top edge. Placed directly under a panel using bannerTopPanelBorder
         * with the same color, the two share that panel's bottom line instead of doubling it.
         * Padding is 7 on top and at the sides, and 10 at the bottom.
         */
        fun bannerDetailPanelBorder(color: Color): Border {
            return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 1, 1, color),
                BorderFactory.createEmptyBorder(7, 7, 10, 7),
            )
        }

        val ChatSessionOptionIconBorder = BorderFactory.createEmptyBorder(0, 12, 0, 6)
        val ChatSessionOptionSecondaryTextBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val ChatSessionOptionBorder = BorderFactory.createEmptyBorder(4, 0, 4, 4)
        val AllConversationComponentBorder = BorderFactory.createEmptyBorder(8, 0, 8, 7)

        /**
         * The negative top inset of 7 pulls the button group upward toward the content above it.
         */
        val AuthConfirmationButtonGroupBorder = BorderFactory.createEmptyBorder(-7, 0, 5, 0)
        val AuthConfirmationTitleBorder = BorderFactory.createEmptyBorder(12, 16, 12, 16)
        val AuthConfirmationMessageBorder = BorderFactory.createEmptyBorder(0, 16, 12, 16)

        object List {
            val Border = BorderFactory.createEmptyBorder(0, 5, 0, 5)

            object Cell {
                val NoFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1)
                // Read from the look-and-feel defaults once, when Cell first loads, so it does not
                // follow later look-and-feel changes.
                val FocusBorder: Border = UIManager.getBorder("List.focusCellHighlightBorder")
                // Declared nullable, so a look and feel without this key yields null here, and
                // users of this value must handle that.
                val FocusSelectedBorder: Border? = UIManager.getBorder("List.focusSelectedCellHighlightBorder")
            }
        }
    }

    /**
     * Every entry is a const val inlined at compile time, so Borders can use them without
     * depending on initialization order. They are plain pixel counts, and nothing here scales
     * them.
     */
    object Margins {
        object ChatInputPanelBorder {
            /**
             * Tied to Message.horizontal, currently 12.
             */
            const val horizontal = Message.horizontal
            const val vertical = 12
        }

        object InputArea {
            const val horizontal = 11
            /**
             * 12 - 1 = 11 on top, against 12 at the bottom.
             */
            const val verticalTop = Message.header - 1
            const val verticalBottom = Message.header
        }

        object InputControlPanel {
            /**
             * header - 3 = 9 and header - 7 = 5. Changing Message.horizontal shifts both.
             */
            const val horizontal = Message.header - 3
            const val vertical = Message.header - 7
        }

        object FollowUp {
            /**
             * Follows Message.header (12) and Message.top (16).
             */
            const val horizontal = Message.header
            const val vertical = Message.top
        }

        object Avatar {
            const val horizontal = 6
        }

        object CodeBlockControlPanel {
            const val horizontal = 5
            const val vertical = 5
        }

        object CodeBlock {
            const val vertical = 16
            const val horizontal = 6
        }

        object Message {
            const val horizontal = 12
            const val top = 16
            const val bottom = 20
            /**
             * header equals horizontal (12). Changing horizontal therefore also moves every margin
             * and border built from header, including InputArea, InputControlPanel, FollowUp and
             * the -4 top of ReferencesPanelBorder.
             */
            const val header = horizontal
        }

        object OnboardingPage {
            const val top = 16
            const val horizontal = 32
        }

        object OnboardingTitle {
            const val bottom = 8
        }

        object ToolBar {
            const val horizontal = 9
            const val vertical = 7
        }
    }

    object Icons {
        object Size {
            const val small = 24
            const val large = 48
        }
    }

    /**
     * Called only while Colors initializes, so the UI mode is checked once per value, at first
     * access. Both arguments are built before the check, and only the chosen one is kept.
     */
    private fun forUi(oldUIColor: JBColor, newUIColor: JBColor): JBColor {
        return if (UiVersionUtil.isNewUIEnabled()) {
            newUIColor
        } else {
            oldUIColor
        }
    }
}
