@file:JvmName("IconActionButtonKt")

package com.github.cyvotia.ui.component

import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.Color

/**
 * Factory function for creating an IconActionButton with a DSL-friendly syntax.
 *
 * @param action The action to perform
 * @param accessibleName The accessible name for screen readers
 * @param toolTipText The tooltip text (explicit)
 * @param activeIconColor Color when enabled and not hovering
 * @param hoverIconColor Color when hovering or focused
 * @param inactiveIconColor Color when disabled
 * @return Configured IconActionButton
 */
fun iconActionButton(
    action: AnAction,
    accessibleName: String? = null,
    toolTipText: String? = null,
    activeIconColor: Color = Style.Colors.InputArea.ActionButton.Active,
    hoverIconColor: Color = Style.Colors.InputArea.ActionButton.Hover,
    inactiveIconColor: Color = Style.Colors.InputArea.ActionButton.Inactive
): ActionButton {
    // The declared return type is ActionButton, so callers see only the base type. The default
    // colors are the same as the constructor's.
    return IconActionButton(
        action = action,
        accessibleName = accessibleName,
        toolTipText = toolTipText,
        activeIconColor = activeIconColor,
        hoverIconColor = hoverIconColor,
        inactiveIconColor = inactiveIconColor
    )
}
