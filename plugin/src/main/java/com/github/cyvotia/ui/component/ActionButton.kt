package com.github.cyvotia.ui.component

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText

/**
 * An icon button for [action] outside any toolbar, with its own copy of the action's template
 * presentation and the toolbar's default button size.
 */
fun actionButton(action: AnAction, place: String = ActionPlaces.UNKNOWN): ActionButton {
    return ActionButton(action, action.templatePresentation.clone(), place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
}

/**
 * Same as [actionButton], called on the action.
 */
fun AnAction.actionButton(): ActionButton {
    return actionButton(this)
}

/**
 * A button for [action] that shows the action's text beside its icon, outside any toolbar.
 */
fun actionButtonWithText(action: AnAction, place: String = ActionPlaces.UNKNOWN): ActionButtonWithText {
    return ActionButtonWithText(action, action.templatePresentation.clone(), place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
}
