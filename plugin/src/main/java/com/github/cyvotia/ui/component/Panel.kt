package com.github.cyvotia.ui.component

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel

/**
 * Entry point for building a [DialogPanel] with the UI DSL. Callers that also use the DSL's own
 * Panel type reach it as Panel.panelBuilder { ... }.
 */
object Panel {
    fun panelBuilder(init: com.intellij.ui.dsl.builder.Panel.() -> Unit): DialogPanel {
        return panel(init)
    }
}

/**
 * Same as [Panel.panelBuilder], for callers that import the function directly.
 */
fun panelBuilder(init: com.intellij.ui.dsl.builder.Panel.() -> Unit): DialogPanel {
    return Panel.panelBuilder(init)
}
