// Stand-in for the IntelliJ Platform's Separator: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(), com.intellij.openapi.project.DumbAware {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val SEPARATOR = Separator()

        @JvmStatic
        fun getInstance(): Separator = SEPARATOR

        @JvmStatic
        fun create(): Separator = SEPARATOR

        @JvmStatic
        fun create(text: String?): Separator = if (text == null) SEPARATOR else Separator(text)
    }
}
