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
 * Centralized Style Definition
 * 
 * UI styling (margins, paddings, colors, borders, etc.) shared across the UI classes.
 */
object Style {
    
    // ============================================================================
    // Dimensions - Scaled padding, gap and size values
    // ============================================================================
    object Dimensions {
        /** Tiny padding - 2px base */
        val PADDING_TINY: Int get() = JBUI.scale(2)
        
        /** Small padding - 4px base */
        val PADDING_SMALL: Int get() = JBUI.scale(4)

        /** Medium padding - 8px base */
        val PADDING_MEDIUM: Int get() = JBUI.scale(8)
        
        /** Large padding - 10px base */
        val PADDING_LARGE: Int get() = JBUI.scale(10)
        
        /** Extra large padding - 12px base */
        val PADDING_XLARGE: Int get() = JBUI.scale(12)
        
        /** Extra-extra large padding - 16px base */
        val PADDING_XXLARGE: Int get() = JBUI.scale(16)
        
        /** Small gap - 4px base */
        val GAP_SMALL: Int get() = JBUI.scale(4)
        
        /** Medium gap - 6px base */
        val GAP_MEDIUM: Int get() = JBUI.scale(6)
        
        /** Large gap - 8px base */
        val GAP_LARGE: Int get() = JBUI.scale(8)
        
        /** Standard inset - 8px base */
        val INSET_SMALL: Int get() = JBUI.scale(8)
        
        // Border radius / corner radius values
        
        /** Small corner radius - 6px base */
        val CORNER_RADIUS_SMALL: Int get() = JBUI.scale(6)
        
        /** Medium corner radius - 8px base */
        val CORNER_RADIUS_MEDIUM: Int get() = JBUI.scale(8)
        
        /** Large corner radius - 16px base */
        val CORNER_RADIUS_LARGE: Int get() = JBUI.scale(16)
        
        // Standard line heights
        
        /** Code line height - 20px base */
        val LINE_HEIGHT_CODE: Int get() = JBUI.scale(20)

        /** List line height - 14px base */
        val LINE_HEIGHT_LIST: Int get() = JBUI.scale(14)
        
        // Common dimension values
        
        /** Standard border/divider width - 1px base */
        val BORDER_WIDTH: Int get() = JBUI.scale(1)
        
        /** Scrollbar height standard size - 12px base */
        val SCROLLBAR_HEIGHT: Int get() = JBUI.scale(12)

        // Sizing constraints
        val MIN_WIDTH_SMALL: Int get() = JBUI.scale(100)

        /**
         * Values used by ThinkingLeftBorder. Its total left inset is MARGIN_LEFT + BORDER_WIDTH +
         * PADDING_LEFT, which is 7 + 1 + 8 = 16 px before scaling. The getters rescale on every
         * read, but that border is built once, so it keeps the scale in effect when Borders was
         * first used.
         */
        object Thinking {
            // This is separate from Dimensions.BORDER_WIDTH. It only sets the width of the
            // thinking line in ThinkingLeftBorder.
            val BORDER_WIDTH: Int get() = JBUI.scale(1)
            val PADDING_LEFT: Int get() = JBUI.scale(8)
            val MARGIN_TOP: Int get() = JBUI.scale(4)
            val MARGIN_BOTTOM: Int get() = JBUI.scale(2)
            // Changing this moves the thinking line itself sideways. PADDING_LEFT controls the gap
            // between the line and the text instead.
            val MARGIN_LEFT: Int get() = JBUI.scale(7)
            val PARAGRAPH_MARGIN: Int get() = JBUI.scale(2)
        }
    }
    
    // ============================================================================

    // Margins & Padding - Nested object structure for type-safe access
    // ============================================================================
    object Margins {

        /**
         * Matches the literal 6 px left inset in UserNameBorder, which does not reference this
         * constant.
         */
        object Avatar {
            const val horizontal = 6
        }

        /**
         * top (16) is the top of MessageHeaderBorder and the bottom of TopMessageBorder. bottom
         * (20) is the default padding in messageBorder. header (12) is the gap under the message
         * header.
         */
        object Message {
            const val horizontal = 12
            const val top = 16
            const val bottom = 20
            const val header = 12
        }

        /**
         * These are raw pixel counts, not scaled by JBUI. They feed the CodeBlockOuterBorderFirst,
         * Last and NoVerticals borders: vertical only goes below the first block and above the
         * last one, and horizontal goes on both sides of every block.
         */
        object CodeBlock {
            const val vertical = 16
            const val horizontal = 6
        }

        object ChatStatus {
            const val horizontal = 12
            const val vertical = 6
        }

        /**
         * iconLeftInset sets the gap from the panel edge to the icon, and iconTextGap sets the gap
         * from the icon to the text. Each one feeds its own single-sided border.
         */
        object Notification {
            const val iconLeftInset = 8
            const val iconTextGap = 4
        }

        object InlineChat {
            const val statusLeftInset = 4
        }

        /**
         * ToolBarBorder adds a 1 px line above and below this padding. The vertical inset is
         * therefore 1 + 7 = 8 on each edge, while the horizontal inset stays at 9.
         */
        object ToolBar {
            const val horizontal = 9
            const val vertical = 7
        }

        /**
         * ChatInputPanelOutsideBorder applies horizontal and vertical, which gives 12 px on every
         * side.
         */
        object ChatInputPanelBorder {
            const val horizontal = 12
            const val vertical = 12
            const val verticalWelcomeView = 8
        }

        /**
         * The 3 px padding goes on every side, inside the input area and outside the text editor
         * padding.
         */
        object ChatInputAreaBorder {
            const val insideHorizontal = 3
            const val insideVertical = 3
        }

        /**
         * ChatInputTextAreaInternalBorder uses these as (6, 8, 6, 8), measured inside the text
         * editor.
         */
        object TextInputArea {
            const val horizontal = 8
            const val vertical = 6
        }

        /**
         * ChatInputControlPanelBorder uses these as (2, 5, 2, 5).
         */
        object InputControlPanel {
            const val horizontal = 5
            const val vertical = 2
        }

        /**
         * FollowUpBorder uses these as (16, 12, 5, 12), so the top and bottom are set separately.
         */
        object FollowUp {
            const val horizontal = 12
            const val verticalTop = 16
            const val verticalBottom = 5
        }

        /**
         * vertical is used for both the top and the right inset of CodeBlockControlPanelBorder.
         * Changing it moves both edges, giving insets of (5, 0, 0, 5) as the values stand.
         */
        object CodeBlockControlPanel {
            const val horizontal = 5
            const val vertical = 5
        }

        /**
         * ReferencesBorder uses these as (top 2, left 7, bottom 2, right 3). The left side comes
         * from horizontal and the right side from right, so the two sides are set separately.
         */
        object References {
            const val horizontal = 7
            const val vertical = 2
            const val right = 3
            const val shapePadding = 2

            /**
             * vertical is applied to both top and bottom, which gives ReferencesIconBorder insets
             * of (3, 0, 3, 4).
             */
            object Icon {
                const val vertical = 3
                const val left = 0
                const val right = 4
            }

            object FileName {
                const val right = 2
            }
        }
        
        /**
         * WelcomeViewBorder uses these as (10, 12, 0, 12). With bottom at 0, any space under the
         * welcome view has to come from whatever follows it.
         */
        object Welcome {
            const val top = 10
            const val bottom = 0
            const val horizontal = 12
            
            object Title {
                const val bottom = 8
                const val horizontal = 8
            }
            
            object FollowUpPanel {
                const val top = 4
                
                object GenerateInstructions {
                    const val innerVertical = 8
                    const val innerHorizontal = 8
                }
                
                object Feedback {
                    const val horizontal = 8
                    const val bottom = 8
                }
            }
        }
    }
    
    // ============================================================================
    // Borders - Pre-configured border patterns
    // ============================================================================
    object Borders {
        /** Legacy chat window: rows of the conversation list (icon, secondary text, whole row). */
        @get:JvmName("chatSessionOptionIconBorderLower")
        val chatSessionOptionIconBorder: Border get() = ChatSessionOptionIconBorder
        @get:JvmName("chatSessionOptionSecondaryTextBorderLower")
        val chatSessionOptionSecondaryTextBorder: Border get() = ChatSessionOptionSecondaryTextBorder
        @get:JvmName("chatSessionOptionBorderLower")
        val chatSessionOptionBorder: Border get() = ChatSessionOptionBorder
        /** Legacy chat window: its toolbar and the toolbar's action buttons, the history popup and the list of all conversations. */
        @get:JvmName("toolBarBorderLower")
        val toolBarBorder: Border get() = ToolBarBorder
        @get:JvmName("toolBarActionButtonPanelBorderLower")
        val toolBarActionButtonPanelBorder: Border get() = ToolBarActionButtonPanelBorder
        @get:JvmName("chatSessionPopupBorderLower")
        val chatSessionPopupBorder: Border get() = ChatSessionPopupBorder
        @get:JvmName("allConversationComponentBorderLower")
        val allConversationComponentBorder: Border get() = AllConversationComponentBorder

        /** Onboarding tool window: padding around a page, and the gap below its title. */
        val onboardingPageBorder: Border = JBUI.Borders.empty(16, 20, 0, 20)
        val onboardingTitle: Border = JBUI.Borders.emptyBottom(8)

        /** Code block outer border - solid line border */
        val CodeBlockOuterBorder: Border = BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        
        /** Code block diff banner border - no bottom line */
        val CodeBlockDiffBannerBorder: Border = BorderFactory.createMatteBorder(
            1, 1, 0, 1,
            Colors.CodeBlock.Border
        )

        /** Code block outer border - no top line */
        val CodeBlockOuterBorderNoTop: Border = BorderFactory.createMatteBorder(
            0, 1, 1, 1,
            Colors.CodeBlock.Border
        )
        
        /** Code block outer border - first block in contiguous run (horizontal + bottom padding) */
        val CodeBlockOuterBorderFirst: Border = BorderFactory.createEmptyBorder(
            0,
            Margins.CodeBlock.horizontal,
            Margins.CodeBlock.vertical,
            Margins.CodeBlock.horizontal
        )
        
        /** Code block outer border - last block in contiguous run (top + horizontal padding) */
        val CodeBlockOuterBorderLast: Border = BorderFactory.createEmptyBorder(
            Margins.CodeBlock.vertical,
            Margins.CodeBlock.horizontal,
            0,
            Margins.CodeBlock.horizontal
        )
        
        /** Code block outer border - middle block in contiguous run (horizontal padding only) */
        val CodeBlockOuterBorderNoVerticals: Border = BorderFactory.createEmptyBorder(
            0,
            Margins.CodeBlock.horizontal,
            0,
            Margins.CodeBlock.horizontal
        )
        
        /** Code block control panel border - 5px top + 5px right */
        val CodeBlockControlPanelBorder: Border = BorderFactory.createEmptyBorder(
            Margins.CodeBlockControlPanel.vertical,
            0,
            0,
            Margins.CodeBlockControlPanel.vertical
        )

        val CodeBlockControlPanelBorderWithoutTop: Border = BorderFactory.createEmptyBorder(5, 0, 0, 11)
        
        /** Horizontal padding border for message content areas - symmetric left/right */
        val DefaultHorizontalBorder: Border = BorderFactory.createEmptyBorder(
            0,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )
        
        /** Notification border below empty message - 4px top, horizontal padding */
        val NotificationBelowEmptyMessageBorder: Border = BorderFactory.createEmptyBorder(
            4,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )

        /** Notification border below message content - 16px top, horizontal padding */
        val NotificationBelowContentBorder: Border = BorderFactory.createEmptyBorder(
            16,
            Margins.Message.horizontal,
            0,
            Margins.Message.horizontal
        )

        /** Notification icon border - left padding (between panel border and icon) */
        val NotificationIconBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Notification.iconLeftInset, 0, 0)

        /** Notification text border - left padding (between icon and text) */
        val NotificationTextBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Notification.iconTextGap, 0, 0)
        
        /** Message header border - 16px top, horizontal, 12px bottom */
        val MessageHeaderBorder: Border = BorderFactory.createEmptyBorder(
            Margins.Message.top, 
            Margins.Message.horizontal,
            Margins.Message.header, 
            Margins.Message.horizontal
        )
        
        /** Top message border - no top, no horizontal, 16px bottom */
        val TopMessageBorder: Border = BorderFactory.createEmptyBorder(0, 0, Margins.Message.top, 0)
        
        /** User name label border - small left padding */
        val UserNameBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        
        /** Top separator line with bottom padding */
        fun messageBorder(
            color: JBColor = Colors.Separators,
            bottom: Int = Margins.Message.bottom
        ): Border {
            // The matte line is the outer border and the empty border is the inner one, so the 1
            // px line sits above the padding. The total insets are top 1 and bottom equal to
            // `bottom`, which is 20 with the default. A new Border is created on every call,
            // unlike the shared vals around it.
            return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, color),
                BorderFactory.createEmptyBorder(0, 0, bottom, 0)
            )
        }

        /** Toolbar border - top/bottom lines with side padding */
        val ToolBarBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.Separators),
            BorderFactory.createEmptyBorder(Margins.ToolBar.vertical, Margins.ToolBar.horizontal, Margins.ToolBar.vertical, Margins.ToolBar.horizontal)
        )

        /** Tool bar action button panel border - left padding */
        val ToolBarActionButtonPanelBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)

        /** Chat message scroll pane bottom border */
        val ChatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.Separators)
        
        /** Chat input panel outside border - standard outer spacing */
        val ChatInputPanelOutsideBorder: Border = BorderFactory.createEmptyBorder(Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal, Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal)
        
        /** Chat input area inside border - internal padding */
        val ChatInputAreaInsideBorder: Border = BorderFactory.createEmptyBorder(Margins.ChatInputAreaBorder.insideVertical, Margins.ChatInputAreaBorder.insideHorizontal, Margins.ChatInputAreaBorder.insideVertical, Margins.ChatInputAreaBorder.insideHorizontal)
        
        /** Chat input text area internal border - consistent padding within the text editor */
        val ChatInputTextAreaInternalBorder: Border = BorderFactory.createEmptyBorder(Margins.TextInputArea.vertical, Margins.TextInputArea.horizontal, Margins.TextInputArea.vertical, Margins.TextInputArea.horizontal)
        
        /** Chat input control panel border - 2px vertical, 5px horizontal */
        val ChatInputControlPanelBorder: Border = BorderFactory.createEmptyBorder(Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal, Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal)

        /**
         * A 4 px gap on the right only. It mirrors ActionButtonBorderLeft below, so swapping the
         * two moves the gap to the other side of the button.
         */
        val ActionButtonBorderRight: Border = BorderFactory.createEmptyBorder(0, 0, 0, 4)

        /**
         * A 4 px gap on the left only. It mirrors ActionButtonBorderRight.
         */
        val ActionButtonBorderLeft: Border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
        
        /** References panel border - negative top inset, 8px sides/bottom */
        val ReferencesPanelBorder: Border = BorderFactory.createEmptyBorder(-4, 8, 8, 8)
        
        /** References border - vertical padding, wider left than right */
        val ReferencesBorder: Border = BorderFactory.createEmptyBorder(Margins.References.vertical, Margins.References.horizontal, Margins.References.vertical, Margins.References.right)
        
        /** References icon border - insets */
        val ReferencesIconBorder: Border = BorderFactory.createEmptyBorder(Margins.References.Icon.vertical, Margins.References.Icon.left, Margins.References.Icon.vertical, Margins.References.Icon.right)
        
        /** References file name border - right padding */
        val ReferencesFileNameBorder: Border = BorderFactory.createEmptyBorder(0, 0, 0, Margins.References.FileName.right)
        
        /** Follow-up suggestions border */
        val FollowUpBorder: Border = BorderFactory.createEmptyBorder(Margins.FollowUp.verticalTop, Margins.FollowUp.horizontal, Margins.FollowUp.verticalBottom, Margins.FollowUp.horizontal)

        /**
         * Total vertical inset is 1 px of line plus 12 px of padding, which gives 13 at the top
         * and 13 at the bottom. The line color is read from the current banner theme when Borders
         * initializes.
         */
        val InfoPanelBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)
        )

        /** References collapsible panel border */
        val ReferencesCollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(0, 12, 8, 12)

        /** Steps collapsible panel border - small top and horizontal padding */
        val StepsCollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(4, 12, 0, 12)

        /** Agent round panel border - 1px top/bottom */
        val AgentRoundPanelBorder: Border = BorderFactory.createEmptyBorder(1, 0, 1, 0)

        /** Agent tool call panel border - horizontal padding with small vertical gap between entries */
        val AgentToolCallPanelBorder: Border = BorderFactory.createEmptyBorder(0, 12, 2, 12)

        /** Thinking markdown pane border - bottom padding for gap before the next part */
        val ThinkingMarkdownPaneBorder: Border = BorderFactory.createEmptyBorder(0, 0, 8, 12)

        /** Thinking left border - left margin, left line, left padding */
        val ThinkingLeftBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, Dimensions.Thinking.MARGIN_LEFT, 0, 0),
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, Dimensions.Thinking.BORDER_WIDTH, 0, 0, Colors.Thinking.LineColor),
                BorderFactory.createEmptyBorder(0, Dimensions.Thinking.PADDING_LEFT, 0, 0)
            )
        )

        /** Banner information panel border - minimal padding */
        val BannerInformationPanelBorder: Border = BorderFactory.createEmptyBorder(2, 4, 2, 4)

        /** Banner top panel border - line with padding */
        fun bannerTopPanelBorder(color: Color): Border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color),
            BorderFactory.createEmptyBorder(4, 5, 4, 5)
        )

        /** Banner detail panel border - line on all sides but the top, with padding */
        fun bannerDetailPanelBorder(color: Color): Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 1, 1, color),
            BorderFactory.createEmptyBorder(7, 7, 10, 7)
        )

        /** Banner detail item border - bottom spacing */
        val BannerDetailItemBorder: Border = BorderFactory.createEmptyBorder(0, 0, 8, 0)
        
        /** Banner detail item icon border - small padding */
        val BannerDetailItemIconBorder: Border = BorderFactory.createEmptyBorder(2, 5, 0, 2)
        
        /** Banner detail item title border - left padding */
        val BannerDetailItemTitleBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        
        /** Banner detail item description border - vertical spacing */
        val BannerDetailItemDescriptionBorder: Border = BorderFactory.createEmptyBorder(5, 6, 0, 0)

        /** Chat session popup border */
        val ChatSessionPopupBorder: Border = BorderFactory.createEmptyBorder(8, 0, 8, 7)

        /** Separator border */
        val ChatSessionPopupSeparatorBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.SEPARATOR_COLOR),
            BorderFactory.createEmptyBorder(4, 7, 0, 0)
        )
        
        /** Recent conversations panel border */
        val RecentConversationsPanelBorder: Border = BorderFactory.createEmptyBorder(
            4, 0, 4, 0
        )

        /** Recent conversations panel title border */
        val RecentConversationsPanelTitleBorder: Border = BorderFactory.createEmptyBorder(
            0, 12, 4, 12
        )
        
        /** Chat session option component icon border */
        val ChatSessionOptionIconBorder: Border = BorderFactory.createEmptyBorder(
            0, 12, 0, 6
        )
        
        /** Chat session option component secondary text border */
        val ChatSessionOptionSecondaryTextBorder: Border = BorderFactory.createEmptyBorder(
            0, 6, 0, 0
        )
        
        /** Chat session option component border */
        val ChatSessionOptionBorder: Border = BorderFactory.createEmptyBorder(
            4, 0, 4, 4
        )
        
        /** All-conversation component border */
        val AllConversationComponentBorder: Border = BorderFactory.createEmptyBorder(
            8, 0, 8, 7
        )
        
        /** Authentication confirmation dialog - button group with negative top inset */
        val AuthConfirmationButtonGroupBorder: Border = BorderFactory.createEmptyBorder(-7, 0, 5, 0)
        
        /** Authentication confirmation dialog - title label border */
        val AuthConfirmationTitleBorder: Border = BorderFactory.createEmptyBorder(12, 16, 12, 16)
        
        /** Authentication confirmation dialog - message label border */
        val AuthConfirmationMessageBorder: Border = BorderFactory.createEmptyBorder(0, 16, 12, 16)
        
        /** Working set list - path label padding */
        val WorkingSetPathBorder: Border = BorderFactory.createEmptyBorder(1, 2, 1, 2)
        
        /** Working set list - status dot icon left space */
        val WorkingSetStatusDotBorder: Border = BorderFactory.createEmptyBorder(0, 2, 0, 0)
        
        /** Welcome view panel border - includes top padding for content separation */
        val WelcomeViewBorder: Border = BorderFactory.createEmptyBorder(Margins.Welcome.top, Margins.Welcome.horizontal, Margins.Welcome.bottom, Margins.Welcome.horizontal)
        
        // List renderer borders
        object List {
            /** List panel border - outer padding */
            val Border: Border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
            
            // Both focus borders are read from UIManager once, when Cell is first used, so a later
            // look-and-feel change does not reach them. FocusSelectedBorder is nullable because
            // UIManager.getBorder returns null for a key the look and feel does not define.
            object Cell {
                /** List cell border - no focus state */
                val NoFocusBorder: Border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
                
                /** List cell border - focus state (uses UIManager) */
                val FocusBorder: Border = UIManager.getBorder("List.focusCellHighlightBorder")
                
                /** List cell border - focus and selected state (uses UIManager) */
                val FocusSelectedBorder: Border? = UIManager.getBorder("List.focusSelectedCellHighlightBorder")
            }
        }
    }
    
    // ============================================================================
    // Icons - All icon sizing definitions
    // ============================================================================
    object Icons {
        object Size {
            /** Small icon size - 24px */
            const val small = 24
            
            /** Large icon size - 48px */
            const val large = 48
        }
    }

    /**
     * Raw pixel constants that JBUI does not scale. PaddingBetweenTextAndArrows is negative, so
     * when it is added as a gap it brings the text and the arrows 10 px closer instead of pushing
     * them apart.
     */
    object HoverableComboBox {
        /** Corner radius for rounded hover background */
        const val HoverArc = 8

        /** Arrow button width */
        const val ArrowButtonWidth = 24

        /** Padding between text and arrow buttons */
        const val PaddingBetweenTextAndArrows = -10
    }

    // ============================================================================
    // Colors - Semantic color definitions
    // ============================================================================
    object Colors {
        // Grey Color Scale
        val BLUE = JBColor(0x4976E1, 0x4976E1)
        val fileTokenColor = JBColor(0x2F5BB7, 0x6B9BF2)
        val fileTokenBackground = JBColor(0xE6EEFB, 0x2C3A52)
        /**
         * This is separate from the numbered scale and is not a step in it.
         * InputArea.UnfocusedBorder and the old-UI References.Border use it directly.
         */
        val GREY = JBColor(0xCACCD4, 0x4F5156)
        /**
         * In both variants the indices run from darkest (1) to lightest (14). For example, light
         * goes from 0x000000 up to 0xFFFFFF and dark goes from 0x1E1F22 up to 0xFFFFFF. Code
         * elsewhere relies on this order when it picks a neighbor for a hover or active state.
         */
        val GREY_1 = JBColor(0x000000, 0x1E1F22)

        /** Legacy chat window: hover background of a reference row, and the line under popup headers. */
        @get:JvmName("multiUIGrey3Lower")
        val multiUIGrey3: JBColor get() = MultiUIGrey3
        @get:JvmName("separatorsLower")
        val separators: JBColor get() = Separators
        val GREY_2 = JBColor(0x27282E, 0x2B2D30)
        val GREY_3 = JBColor(0x383A42, 0x393B40)
        val GREY_4 = JBColor(0x494B57, 0x43454A)
        val GREY_5 = JBColor(0x5A5D6B, 0x4E5157)
        val GREY_6 = JBColor(0x6C707E, 0x5A5D63)
        val GREY_7 = JBColor(0x818594, 0x6F737A)
        val GREY_8 = JBColor(0xA8ADBD, 0x868A91)
        val GREY_9 = JBColor(0xC9CCD6, 0x9DA0A8)
        val GREY_10 = JBColor(0xD3D5DB, 0xB4B8BF)
        val GREY_11 = JBColor(0xdfe1e5, 0xCED0D6)
        val GREY_12 = JBColor(0xEBECF0, 0xdfe1e5)
        val GREY_13 = JBColor(0xF7F8FA, 0xF0F1F2)
        val GREY_14 = JBColor(0xFFFFFF, 0xFFFFFF)

        // Yellow Colors
        val YELLOW_1 = JBColor(0xA46704, 0x3D3223)
        /**
         * The light value 0xC27D04 also appears as a literal in Notification.WarningText and
         * InputArea.ContextUsage.WarningColor. Those copies do not reference this val and will not
         * follow a change here.
         */
        val YELLOW_2 = JBColor(0xC27D04, 0x5E4D33)
        val YELLOW_6 = JBColor(0xFED277, 0xD6AE58)
        val YELLOW_9 = JBColor(0xFFF6DE, 0xF7DE8B)
        
        // Component-level color definitions
        
        /** Hover background for Message toolbar icons and buttons */
        val MESSAGE_TOOLBAR_HOVER_BACKGROUND = JBColor(
            0xFFFFFF,       // Light theme: white
            0x43454A
        )
        
        // Text Colors
        
        /** Primary text color */
        val PRIMARY_TEXT: JBColor = JBColor.namedColor(
            "Label.foreground",
            JBColor(
                0x000000,
                0xDFE1E5
            )
        )

        /** Secondary text color */
        val SECONDARY_TEXT: JBColor = Style.forUi(
            JBColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78)),
            JBColor(
                GREY_6,
                GREY_9
            )
        )
        
        // Current File Toggle Button Colors
        
        /** Current file toggle button - OFF state text color */
        val CURRENT_FILE_TOGGLE_OFF_TEXT = JBColor(
            0xA8ADBD,
            0x868A91
        )
        
        /** Current file toggle button - ON state background color */
        val CURRENT_FILE_TOGGLE_ON_BACKGROUND = JBColor(
            0x208A3C,       // Light mode: green
            0x57965C        // Dark mode: lighter green
        )
        
        /** Current file toggle button - ON state foreground (text) color */
        val CURRENT_FILE_TOGGLE_ON_FOREGROUND = JBColor(
            0xFFFFFF,       // Light mode: white
            0xFFFFFF        // Dark mode: white
        )
        
        /** Current file toggle button - OFF state background color */
        val CURRENT_FILE_TOGGLE_OFF_BACKGROUND = JBColor(
            0xEBECF0,
            0x4E5157
        )
        
        /** Current file toggle button - OFF state foreground (text) color */
        val CURRENT_FILE_TOGGLE_OFF_FOREGROUND = JBColor(
            0x6C707E,
            0x9DA0A8
        )
        
        // Current File Switch Button Colors
        
        /** Current file switch button - knob/text color */
        val CURRENT_FILE_TOGGLE_BUTTON_COLOR = JBColor(
            0xC9CCD6,
            0x6F737A
        )
        
        /** Current file switch button - border color */
        val CURRENT_FILE_TOGGLE_BORDER_COLOR = JBColor(
            0xA8ADBD,
            0x5A5D63
        )

        /** Disabled text color */
        val DISABLED_TEXT: JBColor = Style.forUi(
            JBColor(0x8C8C8C, 0xB8CFE5),
            JBColor(
                GREY_6,
                GREY_9
            )
        )

        /**
         * Resolved from the theme key "Component.separatorColor", with the Gray pair as the
         * fallback when the key is missing. CodeReview.border calls darker() on this color when
         * CodeReview initializes, so that derived light value is a fixed snapshot.
         */
        val SEPARATOR_COLOR: JBColor = JBColor.namedColor(
            "Component.separatorColor",
            JBColor(Gray.xCD, Gray.x4D)
        )
        
        /** Selected conversation background in history panel */
        val SELECTED_CONVERSATION: JBColor = Style.forUi(
            JBColor(0x2675BF, 0x2F65CA),  // Old UI
            JBColor(0x3574F0, 0x3574F0)   // New UI
        )

        // Chat panel theme-dependent background color
        val MultiUIGrey3: JBColor = Style.forUi(
            JBColor(0xF9FAFB, 0x424548),
            JBColor(
                0xEBECF0,
                0x393B40
            )
        )
        
        // Error Message Colors
        
        /** Error message background color */
        val ErrorMessageBackground: JBColor = JBColor(
            0xFFF7F7,
            0x5E3838
        )
        
        // UI Component Theme-Dependent Colors

        val linkText = JBColor(0x315FBD, 0x6B9BFA)

        /** Model policy notification border color */
        val modelPolicyNotificationBorder = JBColor(
            0xD3D5DB,
            0x393B40
        )
        
        /** Error panel background */
        val ErrorBackground: JBColor = JBColor(
            0xFFF7F7,
            0x3A2A2A
        )
        
        /** Error panel border */
        val ErrorBorder: JBColor = JBColor(
            0xFAD4D8,
            0x5A3A3A
        )
        
        /** Separator color */
        val Separators: JBColor = JBColor(
            0xD3D5DB,       // Light mode: light grey
            JBColor.background().darker().rgb
        )
        
        /** Follow-up color */
        val FollowUp: JBColor = JBColor(
            0x315FBD,
            0x6B9BFA
        )

        /** Sampling model panel background color */
        val samplingModelPanelBg: JBColor = JBColor(
            Color(0xFFF1F0),
            Color(0x3B1515)
        )
        
        /** Sampling model panel border color */
        val samplingModelPanelLine: JBColor = JBColor(
            Color(0xCC6666),
            Color(0x7F3B3B)
        )
        
        /** Sampling model panel text color */
        val samplingModelPanelForeground: JBColor = JBColor(
            Color(0x5F0000),
            Color(0xFFB4B4)
        )
        
        /** Input token label background color */
        val InputTokenBackground: JBColor = JBColor(
            Color(0xA0BDF8),
            Color(0x25324D)
        )
        
        /** Input token label text color (dark blue for light mode, light blue for dark mode) */
        val InputTokenColor: JBColor = JBColor(
            Color(0x2E55A3),  // Light mode: dark blue
            Color(0x99BBFF)   // Dark mode: light blue
        )

        /** Code review added lines color */
        val AddedLinesColor: JBColor = JBColor(
            0x208A3C,
            0x57965C
        )

        /** Code review deleted lines color */
        val DeletedLinesColor: JBColor = JBColor(
            0xDB3B4B,
            0xDB5C5C
        )

        // ============================================================================
        // Message-specific colors
        // ============================================================================
        object Message {
            /** User message content background */
            val UserMessageBackground: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x424548),
                JBColor(
                    0xEBECF0,
                    0x393B40
                )
            )

            /** Inline code color in markdown messages - visually distinct from surrounding text */
            val InlineCode: JBColor = JBColor(
                0xA31615,
                0xD7BA7D
            )
        }

        // ============================================================================
        // Terminal-specific colors
        // ============================================================================
        object Terminal {
            /** Terminal background color */
            val Background: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x2B2D30),
                JBColor(0xEBECF0, 0x1E1F22)
            )
        }

        // ============================================================================
        // InlineChat-specific colors
        // ============================================================================
        object InlineChat {
            /** Background for inline chat area */
            val background: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x3C3F41),
                JBColor(0xF9FAFB, 0x43454A)
            )

            /** Border color for inline chat editor */
            val border: JBColor = JBColor(0xD3D5DB, 0x4D4D4D)
        }

        // ============================================================================
        // CodeReview-specific colors
        // ============================================================================
        object CodeReview {
            /** Background for code review action area */
            val background: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x3C3F41),
                JBColor(0xF9FAFB, 0x2B2D30)
            )

            /** Border color for code review action area - derived from SEPARATOR_COLOR */
            val border: JBColor = JBColor(SEPARATOR_COLOR.darker(), SEPARATOR_COLOR)
        }

        // ============================================================================
        // Notification-specific colors
        // ============================================================================
        object Notification {
            /** Warning notification background - uses JetBrains standard warning colors */
            val WarningBackground: Color = JBUI.CurrentTheme.Banner.WARNING_BACKGROUND
            
            /** Warning notification border - uses JetBrains standard warning colors */
            val WarningBorder: Color = JBUI.CurrentTheme.Banner.WARNING_BORDER_COLOR
            
            /** Info notification background - uses JetBrains standard info colors */
            val InfoBackground: Color = JBUI.CurrentTheme.Banner.INFO_BACKGROUND
            
            /** Info notification border - uses JetBrains standard info colors */
            val InfoBorder: Color = JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR
            
            /** Error notification text color */
            val ErrorText: JBColor = JBColor(
                0xDB3B4B,
                0xDB5C5C
            )

            /** Warning text color */
            val WarningText: JBColor = JBColor(
                0xC27D04,
                0xF2C55C
            )
        }
        
        // ============================================================================
        // Elicitation-specific colors (MCP Server)
        // ============================================================================
        object Elicitation {
            /** Submit button panel background */
            val SubmitPanelBackground: JBColor = JBColor(
                0xEBECF0,
                0x393B40
            )
            
            /** Show more/less toggle link color */
            val ShowMoreOrLess = JBColor(0x3574F0, 0x3574F0)
        }
        
        // ============================================================================
        // Code Block colors
        // ============================================================================
        object CodeBlock {
            /**
             * The old UI gets 0xEBEBEB / 0x444A4D and the new UI gets 0xF9FAFB / 0x27282E, based
             * on forUi's one-time choice.
             */
            object ControlPanel {
                /** Control panel bar background */
                val BackGround: JBColor = Style.forUi(
                    JBColor(0xEBEBEB, 0x444A4D),
                    JBColor(0xF9FAFB, 0x27282E)
                )
            }

            /** Code block outer border color */
            val Border: JBColor = JBColor(
                0xD3D5DB,
                JBColor.GRAY.darker().rgb
            )
        }
        
        // ============================================================================
        // Diff colors
        // ============================================================================
        object Diff {
            /** Diff added line background */
            val AddedBackground: JBColor = Style.forUi(
                JBColor(0xD3E4AE, 0x465625),
                JBColor(0xD3E4AE, 0x465625)
            )

            /** Diff deleted line background */
            val DeletedBackground: JBColor = Style.forUi(
                JBColor(0xFFA3A3, 0x6D1212),
                JBColor(0xFFA3A3, 0x6D1212)
            )
        }
        
        // ============================================================================
        // Input Area colors
        // ============================================================================
        object InputArea {
            /** Focused state border - blue */
            val FocusedBorder = BLUE

            /** Unfocused state border - grey */
            val UnfocusedBorder = GREY

            /** Toolbar background */
            val ToolBarBackground: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x3C3F41),
                JBColor(GREY_14.rgb, GREY_4.getDarkVariant().rgb)
            )

            /** Chat area background */
            val Background: JBColor = Style.forUi(
                JBColor(0xF9FAFB, 0x3C3F41),
                JBColor(GREY_14.rgb, GREY_4.getDarkVariant().rgb)
            )
            
            // Action Button states
            object ActionButton {
                /** Inactive state icon color */
                val Inactive = JBColor(0xdfe1e5, GREY_13.getDarkVariant().rgb)

                /** Active state icon color */
                val Active = JBColor(0xD3D5DB, GREY_11.getDarkVariant().rgb)

                /** Hover state icon color */
                val Hover = JBColor(0x494B57, GREY_13.getDarkVariant().rgb)
            }
            
            // Send/Stop Button states
            object SendStopButton {
                /** Inactive background */
                val InactiveBackground = JBColor(0xF7F8FA, GREY_3.getDarkVariant().rgb)

                /** Inactive icon color */
                val Inactive = JBColor(0xdfe1e5, GREY_13.getDarkVariant().rgb)

                /** Active background (hardcoded 0xEDF3FF for light mode) */
                val ActiveBackground = JBColor(0xEDF3FF, GREY_2.getDarkVariant().rgb)

                /** Active icon color */
                val Active = JBColor(0xD3D5DB, GREY_11.getDarkVariant().rgb)

                /** Active icon color - blue variant */
                val ActiveBlue = JBColor(0x2E55A3, 0x548AF7)
            }
            
            /**
             * In the old UI the border is GREY itself, the same color as UnfocusedBorder. In the
             * new UI it pins GREY_11's light value and GREY_6's dark value through .rgb, so its
             * variants are fixed numbers.
             */
            object References {
                /** Background */
                val Background: JBColor = Style.forUi(
                    JBColor(0xF9FAFB, 0x424548),
                    JBColor(0xF7F8FA, GREY_3.getDarkVariant().rgb)
                )

                /** Border color - old UI uses GREY */
                val Border: JBColor = Style.forUi(
                    GREY,
                    JBColor(0xdfe1e5, GREY_6.getDarkVariant().rgb)
                )

                /** Hover border color */
                val HoverBorder = JBColor(0xD3D5DB, GREY_7.getDarkVariant().rgb)

                /** Close button icon color on hover */
                val CloseButtonHover = JBColor(0xdfe1e5, GREY_5.getDarkVariant().rgb)
            }

            /**
             * WarningColor repeats the literals of Notification.WarningText (0xC27D04 / 0xF2C55C)
             * instead of referencing it.
             */
            object ContextUsage {
                /** Normal usage color */
                val NormalColor = JBColor(0x757575, 0x9D9D9D)

                /** Warning state color */
                val WarningColor = JBColor(0xC27D04, 0xF2C55C)
            }
        }
        
        // ============================================================================
        // Prompt Templates colors
        // ============================================================================
        object PromptTemplates {
            /** Selected template highlight */
            val Selection = BLUE

            /** Hovered template highlight */
            val HoveredSelection: Color = JBColor.WHITE
        }

        // ============================================================================
        // Waitlist Feature colors
        // ============================================================================
        object Waitlist {
            /**
             * Light 0x24292F and dark white. The two button colors below are identical in both
             * themes.
             */
            val text = JBColor(0x24292F, 0xFFFFFF)
            val buttonForeground = JBColor(0xFFFFFF, 0xFFFFFF)
            val buttonBackground = JBColor(0x3574F0, 0x3574F0)
        }

        // ============================================================================
        // Remote Agent Auth colors
        // ============================================================================
        object RemoteAgentAuth {
            /**
             * Chosen once through forUi. The old-UI dark value 0x2B2B2B and the new-UI dark value
             * 0x1E1F22 differ, while both light values are white.
             */
            val background: JBColor = Style.forUi(
                JBColor(0xFFFFFF, 0x2B2B2B),
                JBColor(0xFFFFFF, 0x1E1F22)
            )
            /**
             * The same pair of literals as the old-UI CodeBlock.ControlPanel background.
             */
            val border: JBColor = JBColor(0xEBEBEB, 0x444A4D)
            /**
             * A plain Color, not a JBColor, so it stays 0x3574F0 in both light and dark themes.
             */
            val authorizeButtonBackground: Color = Color(0x3574F0)
        }
        
        // ============================================================================
        // Inline Completion (Next Edit Suggestions)
        // ============================================================================
        
        object NextEditSuggestions {
            /** Blue border color for Next Edit Suggestions block border */
            val BorderLine: JBColor = JBColor(Color(0x3574F0), Color(0x3574F0))
            
            /** Blue color for line background highlighting */
            val LineHighlighter: JBColor = JBColor(Color(0x3574F0), Color(0x3574F0))
            
            /** Blue color for the gutter icon in the editor */
            val GutterIconBackground: JBColor = JBColor(Color(0x3574F0), Color(0x3574F0))
        }
        
        // ============================================================================
        // SuggestedChanges-specific colors
        // ============================================================================
        object SuggestedChanges {
            /**
             * Color(r, g, b) takes components from 0 to 255. For example, (0x81, 0x85, 0x94) is
             * 0x818594, which is GREY_7's light value, and the dark value 0x9DA0A8 is GREY_9's
             * dark value. These are copied numbers, not references.
             */
            val LabelDisabledText = JBColor(Color(0x81, 0x85, 0x94), Color(0x9D, 0xA0, 0xA8))
            /**
             * Light 0xEBECF0 is GREY_12's light value and dark 0x43454A is GREY_4's dark value.
             */
            val HeaderBackground = JBColor(Color(0xEB, 0xEC, 0xF0), Color(0x43, 0x45, 0x4A))
            val HeaderForeground = JBColor(Color(0x80, 0x80, 0x80), Color(0xDF, 0xE1, 0xE5))
            val RemovedGutterBackground = JBColor(Color(0xE5, 0x57, 0x65), Color(0x7A, 0x43, 0x43))
            /**
             * White text in both themes, drawn over RemovedGutterBackground.
             */
            val RemovedGutterForeground = JBColor(Color(0xFF, 0xFF, 0xFF), Color(0xFF, 0xFF, 0xFF))
            val RemovedContentBackground = JBColor(Color(0xFA, 0xD4, 0xD8), Color(0x40, 0x29, 0x29))
            /**
             * Black in light and 0xDFE1E5 in dark. The same pair is used for
             * AddedContentForeground.
             */
            val RemovedContentForeground = JBColor(Color(0x00, 0x00, 0x00), Color(0xDF, 0xE1, 0xE5))
            val AddedGutterBackground = JBColor(Color(0x20, 0x8A, 0x3C), Color(0x43, 0x68, 0x46))
            val AddedGutterForeground = JBColor(Color(0xFF, 0xFF, 0xFF), Color(0xFF, 0xFF, 0xFF))
            val AddedContentBackground = JBColor(Color(0xC5, 0xE5, 0xCC), Color(0x37, 0x52, 0x39))
            val AddedContentForeground = JBColor(Color(0x00, 0x00, 0x00), Color(0xDF, 0xE1, 0xE5))
        }
        
        // ============================================================================
        // CodingAgent-specific colors
        // ============================================================================
        object CodingAgent {
            /**
             * White in light and 0x1E1F22 in dark, the same values as GREY_14 light and GREY_1
             * dark, written as literals.
             */
            val PanelBackground = JBColor(0xFFFFFF, 0x1E1F22)
            /**
             * Light 0xDFE1E5 matches GREY_11 light and dark 0x43454A matches GREY_4 dark.
             */
            val PanelBorder = JBColor(0xDFE1E5, 0x43454A)
            val HeaderBackground = JBColor(0xEBECF0, 0x393B40)
            /**
             * Light 0x383A42 is GREY_3 light and dark 0xDFE1E5 is GREY_12 dark.
             */
            val TitleForeground = JBColor(0x383A42, 0xDFE1E5)
            /**
             * The same pair as Thinking.ContentForeground and CURRENT_FILE_TOGGLE_OFF_FOREGROUND.
             */
            val DescriptionForeground = JBColor(0x6C707E, 0x9DA0A8)
            /**
             * The same literals as linkText and FollowUp. A change here does not reach them.
             */
            val LinkForeground = JBColor(0x315FBD, 0x6B9BFA)
        }

        // ============================================================================
        // SubAgent-specific colors
        // ============================================================================
        object SubAgent {
            /**
             * Light 0xEBECF0 is GREY_12 light and dark 0x1E1F22 is GREY_1 dark.
             */
            val SubTurnBackground = JBColor(0xEBECF0, 0x1E1F22)
        }

        // ============================================================================
        // Thinking-specific colors
        // ============================================================================
        object Thinking {
            /** Thinking content text color */
            val ContentForeground = JBColor(0x6C707E, 0x9DA0A8)
            /** Thinking left border line */
            val LineColor = JBColor(0xDFE1E5, 0x5A5D63)
        }

        // ============================================================================
        // ToolCall-specific colors
        // ============================================================================
        object ToolCall {
            /** Tool call border color */
            val Border = JBColor(0xDFE1E5, 0x5A5D63)

            /** Separator line within tool call panel (between header and details) */
            val Separator = JBColor(0xEBECF0, 0x4A4D53)

            /** Success icon color - green for success/check */
            val SuccessIcon = JBColor(0x208A3C, 0x57965C)

            /** Error icon color - red for errors/close */
            val ErrorIcon = JBColor(0xE53935, 0xFF6B68)
            
            /** MCP tool call content background */
            val McpContentBackground = JBColor(0xEBECF0, 0x393B40)

            /** MCP tool call content text color */
            val McpContentText = JBColor(0x3E8087, 0x60C0B5)

            /** Hover text color */
            val HoverTextColor = JBColor(0x3369D6, 0x366ACF)
        }
        
        // ============================================================================
        // CodeVision-specific colors
        // ============================================================================
        object CodeVision {
            /** Error state foreground color */
            val ErrorForeground: JBColor = JBColor(
                0xE53935,
                0xFF6B68
            )
        }
        
        // ============================================================================
        // InputWorkingSet-specific colors
        // ============================================================================
        object InputWorkingSet {
            /** Collapsed panel background */
            val Background = JBColor(0xEBECF0, 0x393B40)

            /** Item hover background */
            val ItemHoverBackground = JBColor(0xC2D6FC, 0x2E436E)

            object CollapseToggleButton {
                /** Hovered toggle label color */
                val HoveredForeground = JBColor(0xDFE1E5, 0x4E5157)
            }

            /**
             * These wrap whole JBColor objects rather than .rgb values, so each slot still
             * resolves against the theme. The light theme shows GREY_10's light value 0xD3D5DB for
             * DefaultForeground, and the dark theme shows GREY_9's dark value 0x9DA0A8.
             * HoveredForeground works the same way and comes out as 0x000000 in light and 0xFFFFFF
             * in dark.
             */
            object ItemActionButton {
                /** Default action icon color */
                val DefaultForeground = JBColor(GREY_10, GREY_9)

                /** Hovered action icon color */
                val HoveredForeground = JBColor(GREY_1, GREY_14)
            }
        }
        
        // ============================================================================
        // HoverableComboBox-specific colors
        // ============================================================================
        object HoverableComboBox {
            /** Arrow button foreground color - grey-6 in light mode, grey-11-dark in dark mode */
            val arrowButtonForeground: JBColor = JBColor(
                0x6C707E,
                GREY_11.getDarkVariant().rgb
            )

            /** Arrow button hover background color */
            val hoverBackground: JBColor = JBColor(
                0xEBECF0,
                0x393B40
            )
        }

        // ============================================================================
        // Welcome View colors
        // ============================================================================
        object Welcome {
            /**
             * Each slot is a palette-named color with its own hex fallback. Light uses Blue10
             * (fallback 0xC2D6FC) and dark uses Blue3 (fallback 0x35538F). The themed palette wins
             * whenever it defines the key.
             */
            object FollowUpPanel {
                val Border = JBColor(
                    JBColor.namedColor("ColorPalette.Blue10", 0xC2D6FC),
                    JBColor.namedColor("ColorPalette.Blue3", 0x35538F)
                )

                /**
                 * Same pattern as Border. Light uses Blue12 (fallback 0xEDF3FF) and dark uses
                 * Blue1 (fallback 0x25324D). The light fallback equals the literal in
                 * SendStopButton.ActiveBackground.
                 */
                val Background = JBColor(
                    JBColor.namedColor("ColorPalette.Blue12", 0xEDF3FF),
                    JBColor.namedColor("ColorPalette.Blue1", 0x25324D)
                )
            }
        }
    }

    /**
     * Picks one of two colors by asking UiVersionUtil at call time. Every caller stores the result
     * in a val of an object, so the choice is made once, when that object is first touched, and
     * stays fixed for the life of that object. Nested objects run their own forUi calls when they
     * are first used, not when Colors is.
     */
    private fun forUi(oldUIColor: JBColor, newUIColor: JBColor): JBColor {
        return if (UiVersionUtil.isNewUIEnabled()) newUIColor else oldUIColor
    }
}
