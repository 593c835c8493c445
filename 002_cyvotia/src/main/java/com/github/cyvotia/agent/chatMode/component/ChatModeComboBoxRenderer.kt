/*
 * Renders ChatModeItem entries with the platform's grouped combo box renderer. The text comes from
 * the mode name or from the link's text. An untitled separator is drawn above each item whose
 * hasSeparatorAbove is set. Action entries get blue text.
 */
package com.github.cyvotia.agent.chatMode.component

import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.GroupedComboBoxRenderer
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.JList

class ChatModeComboBoxRenderer : GroupedComboBoxRenderer<ChatModeItem>() {

    override fun getText(item: ChatModeItem) = when (item) {
        is ChatModeItem.Action -> item.actionLink.text
        is ChatModeItem.Mode -> item.mode.name
    }

    override fun separatorFor(value: ChatModeItem): ListSeparator? {
        return if (value.hasSeparatorAbove) {
            ListSeparator()
        } else {
            null
        }
    }

    override fun getListCellRendererComponent(
        list: JList<out ChatModeItem>?,
        value: ChatModeItem,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // The base call builds the cell and its separator, and the action styling is applied
        // afterwards.
        val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)

        if (value is ChatModeItem.Action) {
            // The blue foreground goes on the inner item component. The outer component's
            // background is then recursively overwritten with this renderer's own background.
            UIUtil.setForegroundRecursively(itemComponent, JBColor.BLUE)
            UIUtil.setBackgroundRecursively(component, this.background)
        }

        return component
    }
}
