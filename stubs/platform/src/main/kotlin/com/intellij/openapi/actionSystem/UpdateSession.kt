// Stand-in for the IntelliJ Platform's UpdateSession: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface UpdateSession {
    fun presentation(action: AnAction): Presentation = action.templatePresentation.clone()
    fun children(group: ActionGroup): List<AnAction> = group.getChildren(null).toList()

    companion object {
        @JvmField
        val EMPTY: UpdateSession = object : UpdateSession {}
    }
}
