// Stand-in for the IntelliJ Platform's DialogPanel: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel

/** The panel a `panel {}` builds; apply/reset/isModified run the bindings of its cells. */
open class DialogPanel @JvmOverloads constructor(title: String? = null, layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
    var preferredFocusedComponent: JComponent? = null
    internal val applyCallbacks = ArrayList<() -> Unit>()
    internal val resetCallbacks = ArrayList<() -> Unit>()
    internal val isModifiedCallbacks = ArrayList<() -> Boolean>()
    /** Checks run by [validateAll] (e.g. from DialogWrapper's OK). */
    val validationsOnApply = ArrayList<() -> ValidationInfo?>()
    val validationsOnInput = ArrayList<() -> ValidationInfo?>()

    init { isOpaque = false }

    /** Writes the components' values to the bound properties. */
    fun apply() { applyCallbacks.forEach { it() } }
    /** Reads the bound properties back into the components. */
    fun reset() { resetCallbacks.forEach { it() } }
    fun isModified(): Boolean = isModifiedCallbacks.any { it() }
    fun validateAll(): List<ValidationInfo> = (validationsOnInput + validationsOnApply).mapNotNull { it() }
    fun registerValidators(parentDisposable: Disposable, validityChangedCallback: ((Map<JComponent, ValidationInfo>) -> Unit)? = null) {}

    fun addApplyCallback(callback: () -> Unit) { applyCallbacks += callback }
    fun addResetCallback(callback: () -> Unit) { resetCallbacks += callback }
    fun addIsModifiedCallback(callback: () -> Boolean) { isModifiedCallbacks += callback }
}
