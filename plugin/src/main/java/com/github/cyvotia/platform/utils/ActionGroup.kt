/*
 * Adds actions to a DefaultActionGroup as a section between separators, at the start or the end,
 * and skips any action whose presentation text already appears in the group.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup

public fun DefaultActionGroup.appendSection(vararg actions: AnAction) {
    addSection(prepend = false, actions = *actions)
}

public fun DefaultActionGroup.prependSection(vararg actions: AnAction) {
    addSection(prepend = true, actions = *actions)
}

private fun DefaultActionGroup.addSection(prepend: Boolean, vararg actions: AnAction) {
    // Locking the group keeps one call's separator, actions, separator sequence from interleaving
    // with another call on the same group.
    synchronized(this) {
        addSeparator()
        for (action in actions) {
            // skip actions whose text is already present in the group
            if (childActionsOrStubs.none { it.templatePresentation.text == action.templatePresentation.text }) {
                // With prepend each action is put first in turn, so passing A then B leaves B
                // ahead of A.
                val constraints =
                    if (prepend) Constraints.FIRST
                    else Constraints.LAST
                add(action, constraints)
            }
        }
        addSeparator()
    }
}
