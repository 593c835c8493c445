/*
 * Draws chat mode items in a grouped combo box list, giving each one its text, a lock icon when
 * disabled, and the separator stored on the item. While rendering, it remembers the list and model
 * it last drew for. When either object changes, it measures every item and separator to set one
 * fixed cell width for the popup. Disabled items get inactive text, and the action item gets a
 * link colour.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.GroupedComboBoxRenderer
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.FontMetrics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListModel
import kotlin.math.max

class ChatModeComboBoxRenderer : GroupedComboBoxRenderer<ChatModeItem>() {

    /**
     * Kept only to spot a new list or model, which triggers the width recomputation.
     */
    private var renderingList: JList<out ChatModeItem>? = null

    private var renderingListModel: ListModel<out ChatModeItem>? = null

    override fun getText(item: ChatModeItem): String =
        when (item) {
            is ChatModeItem.Action -> item.actionLink.text
            is ChatModeItem.Mode -> item.mode.name
        }

    override fun getIcon(item: ChatModeItem): Icon? =
        if (item.isDisabled) CopilotIcons.Locked else null

    override fun separatorFor(value: ChatModeItem): ListSeparator? =
        value.separator

    override fun getListCellRendererComponent(
        list: JList<out ChatModeItem>?,
        value: ChatModeItem,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // Identity checks mean width is measured once per list or model object, not once per cell.
        if (list != null && (renderingList !== list || renderingListModel !== list.model)) {
            renderingList = list
            renderingListModel = list.model
            computePopupWidth()
        }

        val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        val fm: FontMetrics = component.getFontMetrics(JBUI.Fonts.label())
        val referenceCharWidth = fm.charWidth('A')

        // Use the label font for the cell
        if (component is JComponent) {
            component.font = JBUI.Fonts.label()
        }

        // Padding around the item
        if (component is JComponent) {
            component.border = JBUI.Borders.empty()
        }

        // Padding left of the item
        itemComponent?.let { itemComponent ->
            itemComponent.font = JBUI.Fonts.label()
            // Index -1 is the combo box's own selected-value display, which gets no left indent so
            // it lines up with the closed box.
            if (index == -1) {
                itemComponent.border = JBUI.Borders.empty()
            } else {
                // The left indent is the larger of 12 scaled pixels and one 'A' width.
                // computePopupWidth uses the same formula, so its measurements match.
                itemComponent.border = JBUI.Borders.empty(0, max(JBUI.scale(12), referenceCharWidth))
            }
        }

        when (value) {
            is ChatModeItem.Action -> {
                if (value.isDisabled) {
                    UIUtil.setForegroundRecursively(getItemComponent(), UIUtil.getInactiveTextColor())
                } else {
                    UIUtil.setForegroundRecursively(getItemComponent(), JBColor.BLUE)
                }
                // Setting the cell background to the renderer's own background stops the action
                // row from taking the selection highlight.
                UIUtil.setBackgroundRecursively(component, background)
            }

            is ChatModeItem.Mode -> {
                if (value.isDisabled) {
                    UIUtil.setForegroundRecursively(getItemComponent(), UIUtil.getInactiveTextColor())
                }
            }
        }

        return component
    }

    private fun computePopupWidth() {
        val list = renderingList ?: return
        val listModel = renderingListModel ?: return
        val fm: FontMetrics = list.getFontMetrics(list.font)
        val referenceCharWidth = fm.charWidth('A')
        val rendererLeftIndent = max(JBUI.scale(12), referenceCharWidth)
        // Room for the lock icon is always reserved, whether or not any item is disabled.
        val iconWidth = CopilotIcons.Locked.iconWidth + JBUI.scale(4)
        // Add padding for safety
        val safetyMargin = referenceCharWidth * 2

        val horizontalPadding = list.insets.left + list.insets.right + rendererLeftIndent + iconWidth + safetyMargin

        // The floor is about ten characters. Example: 'A' 7 px, insets 0, indent 12, icon 16+4,
        // margin 14 gives padding 46 and a minimum of 116 px.
        val minPopupWidth = referenceCharWidth * 10 + horizontalPadding
        var maxWidth = minPopupWidth
        for (index in 0 until listModel.size) {
            val item = listModel.getElementAt(index)
            maxWidth = max(maxWidth, fm.stringWidth(getText(item)) + horizontalPadding)
            val sepText = item.separator?.text
            // Separator headings are measured too, so a long group title is not clipped when it is
            // wider than every item.
            if (sepText.isNullOrBlank().not()) {
                maxWidth = max(maxWidth, fm.stringWidth(sepText) + horizontalPadding)
            }
        }

        // A fixed cell width makes every row, and so the popup, as wide as the widest entry.
        list.fixedCellWidth = maxWidth
    }
}
