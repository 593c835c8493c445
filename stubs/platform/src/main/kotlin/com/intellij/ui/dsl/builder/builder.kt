// Stand-in for the IntelliJ Platform's Kotlin UI DSL entry function: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.BorderLayout

/** Builds a [DialogPanel] from rows; its apply/reset/isModified drive the cells' bindings. */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val ctx = DslBuildContext()
    val root = Panel(ctx)
    root.init()
    val dialogPanel = DialogPanel(layout = BorderLayout())
    dialogPanel.add(root.build(), BorderLayout.CENTER)
    dialogPanel.putClientProperty(Panel.GROWS_VERTICALLY, root.container.getClientProperty(Panel.GROWS_VERTICALLY))
    ctx.applies.forEach { dialogPanel.addApplyCallback(it) }
    ctx.resets.forEach { dialogPanel.addResetCallback(it) }
    ctx.modifieds.forEach { dialogPanel.addIsModifiedCallback(it) }
    dialogPanel.validationsOnApply += ctx.validationsOnApply
    dialogPanel.validationsOnInput += ctx.validationsOnInput
    return dialogPanel
}
