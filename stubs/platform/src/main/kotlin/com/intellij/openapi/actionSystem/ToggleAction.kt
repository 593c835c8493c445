// Stand-in for the IntelliJ Platform's ToggleAction: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import java.util.function.Supplier
import javax.swing.Icon

abstract class ToggleAction : AnAction, Toggleable {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
    constructor(text: Supplier<String?>) : super(text)
    constructor(text: Supplier<String?>, icon: Icon?) : super(text, icon)

    abstract fun isSelected(e: AnActionEvent): Boolean
    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    override fun actionPerformed(e: AnActionEvent) {
        val state = !isSelected(e)
        setSelected(e, state)
        Toggleable.setSelected(e.presentation, state)
    }

    override fun update(e: AnActionEvent) {
        Toggleable.setSelected(e.presentation, isSelected(e))
    }
}
