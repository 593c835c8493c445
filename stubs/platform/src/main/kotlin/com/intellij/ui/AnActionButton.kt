// Stand-in for the IntelliJ Platform's AnActionButton: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon
import javax.swing.JComponent

/** An action shown as a toolbar button of a [ToolbarDecorator] panel. */
abstract class AnActionButton @JvmOverloads constructor(text: String? = null, icon: Icon? = null) : AnAction(text, null, icon) {
    /** The component the decorated toolbar belongs to. */
    var contextComponent: JComponent? = null
}
