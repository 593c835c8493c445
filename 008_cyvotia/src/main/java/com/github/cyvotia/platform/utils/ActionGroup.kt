package com.github.cyvotia.platform.utils

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup

fun DefaultActionGroup.appendSection(vararg actions: AnAction) {
    addSection(false, *actions)
}

fun DefaultActionGroup.prependSection(vararg actions: AnAction) {
    addSection(true, *actions)
}

/**
 * Separators go on both sides. An action is skipped when a child with equal template text already
 * exists. Prepending a then b gives b before a.
 */
private fun DefaultActionGroup.addSection(prepend: Boolean, vararg actions: AnAction) {
    addSeparator()
    actions.forEach {
        if (childActionsOrStubs.all { e ->
                e.templatePresentation.text != it.templatePresentation.text
            }) {
            add(it, if (prepend) Constraints.FIRST else Constraints.LAST)
        }
    }
    addSeparator()
}
