/*
 * Renders chat mode combo box entries for the hoverable popup renderer, which calls these
 * overrides for each item. Text, lock icon, separator, tooltip and foreground color all follow
 * from whether the item is an Action or a Mode and whether it is disabled.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.ui.component.HoverableComboBoxPopupRenderer
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Renderer for ChatModeItem in the combo box popup.
 * Handles separators, disabled (locked) items, action items and mode items.
 */
class ChatModeComboBoxRenderer : HoverableComboBoxPopupRenderer<ChatModeItem>() {

  override fun getText(item: ChatModeItem): String = when (item) {
    is ChatModeItem.Action -> item.actionLink.text
    is ChatModeItem.Mode -> {
      // Edit-kind modes keep their name with a suffix, so a mode named X shows as "X
      // (Deprecated)".
      if (item.mode.isEditKind) {
        "${item.mode.name} (Deprecated)"
      } else {
        item.mode.name
      }
    }
  }

  /**
   * Only disabled items get an icon; enabled items show none.
   */
  override fun getIcon(item: ChatModeItem): Icon? = when (item.isDisabled) {
    true -> CopilotIcons.Locked
    false -> null
  }

  override fun separatorFor(value: ChatModeItem): ListSeparator? = value.separator

  override fun getItemTooltip(value: ChatModeItem): String? {
    // Disabled items of either kind share this organization-managed tooltip.
    val managedByOrg = CopilotBundle.get("copilot.chatMode.managedByOrganization")

    return when (value) {
      // Show tooltip with description for modes
      is ChatModeItem.Mode -> when (value.isDisabled) {
        true -> managedByOrg
        // A null or blank description yields no tooltip.
        false -> value.mode.description?.takeIf { it.isNotBlank() }
      }

      // Show tooltip with action text for actions
      is ChatModeItem.Action -> {
        val actionText = value.actionLink.text
        when (value.isDisabled) {
          true -> managedByOrg
          else -> actionText
        }
      }
    }
  }

  override fun applyItemStyling(
    value: ChatModeItem,
    component: JComponent,
    itemComponent: JComponent,
    index: Int,
    isSelected: Boolean
  ) {
    // Enabled Mode items match neither branch and keep the default foreground, while enabled
    // actions are drawn blue.
    when {
      value is ChatModeItem.Action -> when {
        value.isDisabled -> UIUtil.setForegroundRecursively(itemComponent, UIUtil.getInactiveTextColor())
        else -> UIUtil.setForegroundRecursively(itemComponent, JBColor.BLUE)
      }
      value is ChatModeItem.Mode && value.isDisabled -> {
        UIUtil.setForegroundRecursively(itemComponent, UIUtil.getInactiveTextColor())
      }
    }
  }
}
