// Stand-in for the IntelliJ Platform's IntegerField: a plain host implementation, not the real platform.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField

/** A text field holding an integer in [minValue]..[maxValue]; text that does not parse reads as [defaultValue]. */
open class IntegerField @JvmOverloads constructor(
    private val valueName: String? = null,
    var minValue: Int = 0,
    var maxValue: Int = Int.MAX_VALUE,
) : JBTextField() {
    var defaultValue: Int = 0
    var canBeEmpty: Boolean = false

    @get:JvmName("getValueProperty") @set:JvmName("setValueProperty")
    var value: Int
        get() = getValue()
        set(v) = setValue(v)

    fun getValue(): Int = text?.trim()?.toIntOrNull()?.coerceIn(minValue, maxValue) ?: defaultValue
    fun setValue(value: Int) { text = value.toString() }

    fun getValueName(): String? = valueName
}
