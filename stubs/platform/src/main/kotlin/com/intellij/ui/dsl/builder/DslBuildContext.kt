// Stand-in helper of the plain IntelliJ Platform host's Kotlin UI DSL (not the real platform): the bindings of one panel tree.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo

/** Collects what DialogPanel.apply/reset/isModified/validateAll run for one panel tree. */
internal class DslBuildContext {
    val applies = ArrayList<() -> Unit>()
    val resets = ArrayList<() -> Unit>()
    val modifieds = ArrayList<() -> Boolean>()
    val validationsOnApply = ArrayList<() -> ValidationInfo?>()
    val validationsOnInput = ArrayList<() -> ValidationInfo?>()
}
