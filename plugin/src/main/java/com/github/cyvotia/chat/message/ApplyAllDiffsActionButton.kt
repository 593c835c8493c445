/*
 * A toolbar action button that starts disabled and, after each rediff of the panel's diff viewer,
 * enables itself only while that viewer reports at least one change.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton

private class ApplyAllDiffsActionButton(
    diffComponent: DiffPanelContainer,
    action: AnAction,
) : ActionButton(
    action,
    action.templatePresentation.clone(),
    "unknown",
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
) {
    init {
        // Disabled before the first rediff, because no change list has been computed yet.
        isEnabled = false
        // ApplyAll is only enabled if there are changes to apply
        (diffComponent.diffViewer as SimpleDiffViewer).addListener(object : DiffViewerListener() {
            override fun onAfterRediff() {
                // The change list is read again on every rediff, so a later rediff with no changes
                // disables the button again.
                isEnabled = (diffComponent.diffViewer as SimpleDiffViewer).diffChanges.isNotEmpty()
            }
        })
    }
}
