// Stand-in for the IntelliJ Platform's Kotlin UI DSL binding functions: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.AbstractButton
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

fun <T : AbstractButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> = bind({ it.isSelected }, { c, v -> c.isSelected = v }, prop)
fun <T : AbstractButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop.toMutableProperty())
fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = bindSelected(MutableProperty(getter, setter))

fun <T : JTextComponent> Cell<T>.bindText(prop: MutableProperty<String>): Cell<T> = bind({ it.text }, { c, v -> c.text = v }, prop)
fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop.toMutableProperty())
fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> = bindText(MutableProperty(getter, setter))

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> =
    bind({ @Suppress("UNCHECKED_CAST") (it.selectedItem as T?) }, { c, v -> c.selectedItem = v }, prop)
fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop.toMutableProperty())
fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> = bindItem(MutableProperty(getter, setter))

/** Sets a check box / toggle button's selection. */
fun <T : AbstractButton> Cell<T>.selected(value: Boolean): Cell<T> = applyToComponent { isSelected = value }

/** True while the button is selected. */
val Cell<AbstractButton>.selected: ComponentPredicate
    get() {
        val button = component
        return object : ComponentPredicate() {
            override fun invoke(): Boolean = button.isSelected
            override fun addListener(listener: (Boolean) -> Unit) { button.addItemListener { listener(button.isSelected) } }
        }
    }
