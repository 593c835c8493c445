/*
 * Central style constants for the chat UI: theme-aware colors, pixel margins, and Swing borders
 * built from them. Each JBColor holds a pair of values, the first used in light themes and the
 * second in dark. Some of these pairs are chosen between an old-UI and a new-UI variant by forUi,
 * which calls UiVersionUtil when the holding object initializes. Margins are plain int constants,
 * and Borders combines them with colors into shared Border instances. Matte borders keep the
 * JBColor object itself, so their lines still follow light/dark switches.
 */
package com.github.cyvotia.style

import com.github.cyvotia.platform.utils.UiVersionUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor

import java.awt.Color

import javax.swing.BorderFactory
import javax.swing.border.Border

/**
 * 风格样式化设置
 */
object Style {

    /**
     * Kotlin initializes this object, and each nested object separately, on first access. Every
     * forUi choice and every .rgb snapshot below is fixed at that moment for the rest of the
     * session.
     */
    object Colors {
        // 标准色值
        val BLUE = JBColor(0x4976E1, 0x4976E1)
        /**
         * GREY serves as the unfocused input border and as the old-UI references border. Its light
         * and dark values differ, unlike BLUE, whose two values are equal, so BLUE looks the same
         * in both themes.
         */
        val GREY = JBColor(0xCACCD4, 0x4F5156)


        /**
         * 文本颜色
         */
        val SECONDARY_TEXT =
            JBColor.namedColor(
                "Component.infoForeground",
                JBColor(Gray.x99, Gray.x78)
            )

        /**
         * 获取自定义灰色
         */
        val GREY_1 = JBColor(0x0, 0x1E1F22)

        /**
         * 获取自定义灰色
         */
        val GREY_2 = JBColor(0x27282E, 0x2B2D30)


        /**
         * 获取自定义灰色
         */
        val GREY_3 = JBColor(0x383A42, 0x393B40)

        /**
         * 获取自定义灰色
         */
        val GREY_4 = JBColor(0x494B57, 0x43454A)

        /**
         * 获取自定义灰色
         */
        val GREY_5 = JBColor(0x5A5D6B, 0x4E5157)

        /**
         * 获取自定义灰色
         */
        val GREY_6 = JBColor(0x6C707E, 0x5A5D63)

        /**
         * 获取自定义灰色
         */
        val GREY_7 = JBColor(0x818594, 0x6F737A)

        /**
         * 获取自定义灰色
         */
        val GREY_8 = JBColor(0xA8ADBD, 0x868A91)

        /**
         * 获取自定义灰色
         */
        val GREY_9 = JBColor(0xC9CCD6, 0x9DA0A8)

        /**
         * 获取自定义灰色
         */
        val GREY_10 = JBColor(0xD3D5DB, 0xB4B8BF)

        /**
         * 获取自定义灰色
         */
        val GREY_11 = JBColor(0xDFE1E5, 0xCED0D6)

        /**
         * 获取自定义灰色
         */
        val GREY_12 = JBColor(0xEBECF0, 0xDFE1E5)

        /**
         * 获取自定义灰色
         */
        val GREY_13 = JBColor(0xF7F8FA, 0xF0F1F2)

        /**
         * 获取自定义灰色 14
         */
        val GREY_14 = JBColor(0xFFFFFF, 0xFFFFFF)


        /**
         * 黄色 1
         */
        val YELLOW_1 = JBColor(0xA46704, 0x3D3223)

        /**
         * 黄色值 2
         */
        val YELLOW_2 = JBColor(0xC27D04, 0x5E4D33)

        /**
         * 黄色值 6
         */
        val YELLOW_6 = JBColor(0xFED277, 0xD6AE58)

        /**
         * 黄色值 9
         */
        val YELLOW_9 = JBColor(0xFFF6DE, 0xF7DE8B)


        /**
         * 分割线颜色
         */
        val SEPARATOR_COLOR =
            JBColor.namedColor(
                "Component.separatorColor",
                JBColor(Gray.xCD, Gray.x4D)
            )

        /**
         * 选中的会话颜色
         */
        val SELECTED_CONVERSATION = forUi(JBColor(0x2675BF, 0x2F65CA), JBColor(0x3574F0, 0x3574F0))

        /**
         * Holds the same old/new pairs as InputArea.ToolBarBackground, References.Background and
         * Message.UserMessageBackground, but each is a separate JBColor, so editing one leaves the
         * others unchanged.
         */
        val MultiUIGrey3 = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))

        //用于分割
        val Separators = JBColor(0xD3D5DB, JBColor.background().darker().rgb)

        /*用於 FollowUp 組件字體*/
        val FollowUp = JBColor(0x315FBD, 0x6B9BFA)

        /**
         * 输入面板相关颜色
         */
        object InputArea {
            // Same JBColor instance as BLUE, so both names always resolve to the same color.
            val FocusedBorder = BLUE // 获取焦点时边框颜色
            val UnfocusedBorder = GREY // 失去焦点时边框颜色
            // Chosen once, when Colors is first loaded, so a later switch between old and new UI
            // does not change it. In the new UI the light value is GREY_12's light value and the
            // dark value is GREY_3's dark variant, 0x393B40.
            val ToolBarBackground = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, GREY_3.darkVariant.rgb))

            // References initializes on its own first access, which also loads Colors for GREY_3
            // and GREY_5.
            object References {
                val Background = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, GREY_3.darkVariant.rgb))
                // The old UI reuses GREY. In the new UI the light value equals GREY_10's light
                // value, 0xD3D5DB, and the dark value is GREY_5's dark variant, 0x4E5157.
                val Border = forUi(GREY, JBColor(0xD3D5DB, GREY_5.darkVariant.rgb))
            }
        }

        // -----  Prompt Templates 列表相关 -----
        object PromptTemplates {
            val Selection = BLUE // 获取焦点的选中颜色
            val HoveredSelection: Color = JBColor.WHITE // 鼠标经过的选中颜色
        }

        object CodeBlock {
            object Banner {
                /**
                 * In the new UI the light values equal the light values of YELLOW_9 and YELLOW_6.
                 * The dark values are taken from the dark variants of YELLOW_1 and YELLOW_2,
                 * 0x3D3223 and 0x5E4D33.
                 */
                val WarningBackground = forUi(JBColor(0xF9F78E, 0x5A5221), JBColor(0xFFF6DE, YELLOW_1.darkVariant.rgb))
                val WarningBorder = forUi(JBColor(0xBAB824, 0xA69F63), JBColor(0xFED277, YELLOW_2.darkVariant.rgb))
            }

            // 代码块边框颜色
            val Border = JBColor(0xD3D5DB, JBColor.GRAY.darker().rgb)

            object ControlPanel {
                val BackGround = forUi(JBColor(0xEBEBEB, 0x444A4D), JBColor(0xF9FAFB, 0x27282E))
            }
        }

        object Message {
            val UserMessageBackground = forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))
            /**
             * Not passed through forUi, so it is the same in old and new UI and only the
             * light/dark theme switches it.
             */
            val InlineCode = JBColor(0xA31615, 0xD7BA7D)
        }

        object Waitlist {
            val text = JBColor(0x24292F, 0xFFFFFF)
            /**
             * Both button colors have identical light and dark values, so only the text color
             * changes with the theme.
             */
            val buttonForeground = JBColor(0xFFFFFF, 0xFFFFFF)
            val buttonBackground = JBColor(0x3574F0, 0x3574F0)
        }
    }


    /**
     * Pixel ints read by Borders below; changing one moves every border built from it. For
     * example, Message.horizontal (12) sets the sides of six borders.
     */
    object Margins {
        object Avatar {
            const val horizontal = 6
        }

        object Message {
            const val horizontal = 12
            /**
             * top (16) is both MessageHeaderBorder's top and TopMessageBorder's bottom. bottom
             * (20) is the padding under messageBorder's top line.
             */
            const val top = 16
            const val bottom = 20
            /**
             * Used as the bottom inset of MessageHeaderBorder, separating the header from the
             * message body.
             */
            const val header = 12
        }

        object OnboardingPage {
            const val top = 16
            const val horizontal = 32
        }

        object OnboardingTitle {
            /**
             * Used twice, as the bottom of OnboardingPageBorder and of OnboardingTitle, so the
             * page's bottom padding follows the title's.
             */
            const val bottom = 8
        }

        object CodeBlock {
            /**
             * Feeds CodeBlockOuterBorderFirst, Last and NoVerticals; vertical is applied to only
             * one side of First and Last.
             */
            const val vertical = 16
            const val horizontal = 6
        }

        object ToolBar {
            const val horizontal = 9
            /**
             * ToolBarBorder adds its 1 px top and bottom separator lines to these, giving 8 px top
             * and bottom and 9 px left and right.
             */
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
             * verticalBottom is 2 px larger than verticalTop, giving 12 px top and 14 px bottom
             * inside the text area.
             */
            const val verticalBottom = 14
        }

        object InputControlPanel {
            const val horizontal = 9
            const val vertical = 5
        }

        object FollowUp {
            const val horizontal = 12
            /**
             * FollowUpBorder uses vertical only as its top; its bottom is a fixed 4 px.
             */
            const val vertical = 16
        }

        object CodeBlockControlPanel {
            const val horizontal = 5
            /**
             * CodeBlockControlPanelBorder's literal 5 px top and right match these values.
             */
            const val vertical = 5
        }
    }

    object Icons {
        const val size = 24
    }

    /**
     * Each val is a single Border created once when Borders is first accessed. The three functions
     * instead build a new compound border on every call, so callers can pass their own color.
     */
    object Borders {


        // 代码块外边框
        val CodeBlockOuterBorder = BorderFactory.createLineBorder(Colors.CodeBlock.Border, 1)
        /**
         * Painting 1 px on all four sides gives the same frame as CodeBlockOuterBorder. NoTop sets
         * the top inset to 0, so only the left, bottom and right lines are drawn.
         */
        val CodeBlockDiffBannerBorder: Border = BorderFactory.createMatteBorder(1, 1, 1, 1, Colors.CodeBlock.Border)

        val CodeBlockOuterBorderNoTop: Border = BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.CodeBlock.Border)

        // 代码块包含组件的边框
        val CodeBlockOuterBorderFirst = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal)
        /**
         * First pads only the bottom and Last only the top, each by 16 px, both with 6 px sides;
         * NoVerticals keeps just the 6 px sides.
         */
        val CodeBlockOuterBorderLast = BorderFactory.createEmptyBorder(Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)
        val CodeBlockOuterBorderNoVerticals = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)

        // 代码块上 ControlPanel 的边距：仅上边和右边
        val CodeBlockControlPanelBorder = BorderFactory.createEmptyBorder(5, 0, 0, 5)

        // 统一水平方向 12px 边距
        val DefaultHorizontalBorder = BorderFactory.createEmptyBorder(0, Margins.Message.horizontal, 0, Margins.Message.horizontal)

        // 通知面板，在空消息上方，顶部 4px
        val NotificationBelowEmptyMessageBorder = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, 0, Margins.Message.horizontal)

        // 通知面板，在有消息的实时面板下，顶部 16px
        val NotificationBelowContentBorder = BorderFactory.createEmptyBorder(16, Margins.Message.horizontal, 0, Margins.Message.horizontal)


        // 加入OnboardingPage的上下左右的边距
        val OnboardingPageBorder = BorderFactory.createEmptyBorder(0, Margins.OnboardingPage.horizontal, Margins.OnboardingTitle.bottom, Margins.OnboardingPage.horizontal)

        // 加入OnboardingTitle的上下左右的边距
        val OnboardingTitle = BorderFactory.createEmptyBorder(16, 0, Margins.OnboardingTitle.bottom, 0)

        // 消息 header
        val MessageHeaderBorder = BorderFactory.createEmptyBorder(Margins.Message.top, Margins.Message.horizontal, Margins.Message.header, Margins.Message.horizontal)

        // 顶部消息前间隔
        val TopMessageBorder = BorderFactory.createEmptyBorder(0, 0, Margins.Message.top, 0)

        // 用户名UserName的边距
        val UserNameBorder = BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)

        // 指定顶部和底部线边框，加内边距
        val ToolBarBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.Separators),
            BorderFactory.createEmptyBorder(Margins.ToolBar.vertical, Margins.ToolBar.horizontal, Margins.ToolBar.vertical, Margins.ToolBar.horizontal)
        )

        // ActionButtonPanel 左边距
        val ToolBarActionButtonPanelBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)

        // 会话列表 chatMessageScrollPane 添加底部边框 1px
        val ChatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.Separators)

        // 设置面板按钮边框 - 居右
        val ActionButtonBorderRight = BorderFactory.createEmptyBorder(0, 0, 0, 4)

        // 设置面板按钮边框 - 居左
        val ActionButtonBorderLeft = BorderFactory.createEmptyBorder(0, 4, 0, 0)

        // 输入面板边距
        val ChatInputPanelOutsideBorder = BorderFactory.createEmptyBorder(Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal, Margins.ChatInputPanelBorder.vertical, Margins.ChatInputPanelBorder.horizontal)

        // 输入面板内边距
        val ChatInputTextAreaInternalBorder = BorderFactory.createEmptyBorder(Margins.InputArea.verticalTop, Margins.InputArea.horizontal, Margins.InputArea.verticalBottom, Margins.InputArea.horizontal)

        //输入面板编辑框控制区域
        val ChatInputControlPanelBorder = BorderFactory.createEmptyBorder(Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal, Margins.InputControlPanel.vertical, Margins.InputControlPanel.horizontal)

        // 附带引用等区域的面板边距
        val ReferencesPanelBorder = BorderFactory.createEmptyBorder(-4, 8, 8, 8)

        // 紧跟随回答之后的可点击文本
        val FollowUpBorder = BorderFactory.createEmptyBorder(Margins.FollowUp.vertical, Margins.FollowUp.horizontal, 4, Margins.FollowUp.horizontal)

        // 消息中的引用展开面板
        val ReferencesCollapsiblePanelBorder = BorderFactory.createEmptyBorder(16, Margins.Message.horizontal, 4, Margins.Message.horizontal)

        // 消息中的步骤展开面板
        val StepsCollapsiblePanelBorder = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, Margins.FollowUp.horizontal, Margins.Message.horizontal)

        /**
         * 横幅信息面板使用的边线
         */
        val BannerInformationPanelBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4)
        val BannerDetailItemBorder = BorderFactory.createEmptyBorder(0, 0, 8, 0)
        /**
         * The icon gets 2 px top, 5 left and 2 right. Title and description share a 6 px left
         * indent, and the description adds 5 px on top.
         */
        val BannerDetailItemIconBorder = BorderFactory.createEmptyBorder(2, 5, 0, 2)
        val BannerDetailItemTitleBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)

        val BannerDetailItemDescriptionBorder =
            BorderFactory.createEmptyBorder(5, 6, 0, 0)

        /**
         * 构建顶部线(仅仅顶部线)的线边框
         */
        fun messageBorder(color: JBColor = Colors.Separators): Border {
            // Insets add up to a 1 px top line plus 20 px bottom, with none at the sides. The
            // default Separators color stores its dark value as an int taken from the darkened
            // background when Colors loaded, so it will not follow later background changes.
            return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, color),
                BorderFactory.createEmptyBorder(0, 0, Margins.Message.bottom, 0)
            )
        }

        /**
         * 构建顶部/底部横向面板的边线
         */
        fun bannerTopPanelBorder(color: Color): Border {
            // LineBorder draws 1 px on every side, so the total insets are 5 px top and bottom and
            // 6 px left and right.
            return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(color),
                BorderFactory.createEmptyBorder(4, 5, 4, 5)
            )
        }


        /**
         * 侧边/详情面板 - 顶部无边框，其他三边都是 1 px 的边线
         */
        fun bannerDetailPanelBorder(color: Color): Border {
            // Total insets: top 0+7=7, left and right 1+7=8, bottom 1+10=11.
            return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 1, 1, color),
                BorderFactory.createEmptyBorder(7, 7, 10, 7)
            )
        }

        //---------------------会话弹窗相关的边框---------------------
        val ChatSessionPopupBorder = BorderFactory.createEmptyBorder(8, 0, 8, 7)

        /**
         * The matte part paints a 1 px top line and a 7 px left band in SEPARATOR_COLOR. With the
         * empty border inside, content sits 5 px down and 14 px in.
         */
        val ChatSessionPopupSeparatorBorder: Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 7, 0, 0, Colors.SEPARATOR_COLOR),
                BorderFactory.createEmptyBorder(4, 7, 0, 0)
            )

        /**
         * The recent-conversations list gets 4 px above and below, and its title is indented 12 px
         * on each side.
         */
        val RecentConversationsPanelBorder = BorderFactory.createEmptyBorder(4, 0, 4, 0)
        val RecentConversationsPanelTitleBorder = BorderFactory.createEmptyBorder(0, 12, 4, 12)
        /**
         * In an option row the icon gets 12 px left and 6 px right, the secondary text another 6
         * px left, and the row itself 4 px top, bottom and right.
         */
        val ChatSessionOptionIconBorder = BorderFactory.createEmptyBorder(0, 12, 0, 6)
        val ChatSessionOptionSecondaryTextBorder = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val ChatSessionOptionBorder = BorderFactory.createEmptyBorder(4, 0, 4, 4)
        //---------------------会话弹窗相关的边框---------------------

        /**
         * 全部会话面板中，会话选择面板的边线
         */
        val AllConversationComponentBorder = BorderFactory.createEmptyBorder(8, 0, 8, 7)
    }

    // 根据是否启用新 UI 选择颜色
    private fun forUi(oldUIColor: JBColor, newUIColor: JBColor): JBColor =
        if (UiVersionUtil.isNewUIEnabled()) newUIColor else oldUIColor
}
