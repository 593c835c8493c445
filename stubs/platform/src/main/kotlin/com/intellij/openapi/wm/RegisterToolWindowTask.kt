// Stand-in for the IntelliJ Platform's RegisterToolWindowTask: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import javax.swing.Icon

class RegisterToolWindowTask(
    val id: String,
    val anchor: ToolWindowAnchor = ToolWindowAnchor.LEFT,
    val component: javax.swing.JComponent? = null,
    val sideTool: Boolean = false,
    val canCloseContent: Boolean = true,
    val canWorkInDumbMode: Boolean = true,
    val shouldBeAvailable: Boolean = true,
    val contentFactory: ToolWindowFactory? = null,
    val icon: Icon? = null,
    val stripeTitle: (() -> String)? = null,
)
