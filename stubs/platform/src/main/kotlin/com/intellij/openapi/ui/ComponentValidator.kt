// Stand-in for the IntelliJ Platform's ComponentValidator: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.util.Optional
import java.util.function.Supplier
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border

/**
 * Runs a validator for one component and shows its result there: an error (or warning) outline
 * and the message as the tooltip; cleared when the validator returns null.
 */
open class ComponentValidator(parentDisposable: Disposable) : Disposable {
    private var validator: Supplier<out ValidationInfo?>? = null
    private var component: JComponent? = null
    private var savedBorder: Border? = null
    private var savedTooltip: String? = null
    private var shown = false
    var validationInfo: ValidationInfo? = null
        private set

    init { Disposer.register(parentDisposable, this) }

    fun withValidator(validator: Supplier<out ValidationInfo?>): ComponentValidator = apply { this.validator = validator }

    fun installOn(component: JComponent): ComponentValidator {
        this.component = component
        component.putClientProperty(KEY, this)
        return this
    }

    /** Runs the validator again and shows its result. */
    fun revalidate() {
        val v = validator ?: return
        updateInfo(v.get())
    }

    fun updateInfo(info: ValidationInfo?) {
        validationInfo = info
        val c = info?.component ?: component ?: return
        if (info == null) {
            if (shown) { c.border = savedBorder; c.toolTipText = savedTooltip; shown = false }
            return
        }
        if (!shown) { savedBorder = c.border; savedTooltip = c.toolTipText; shown = true }
        val color = if (info.warning) Color(0xE2A53A) else Color(0xE55765)
        c.border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), savedBorder)
        c.toolTipText = info.message
    }

    override fun dispose() {
        if (shown) component?.let { it.border = savedBorder; it.toolTipText = savedTooltip }
        component?.putClientProperty(KEY, null)
        component = null
    }

    companion object {
        private const val KEY = "ComponentValidator"
        @JvmStatic fun getInstance(component: JComponent): Optional<ComponentValidator> =
            Optional.ofNullable(component.getClientProperty(KEY) as? ComponentValidator)
    }
}
