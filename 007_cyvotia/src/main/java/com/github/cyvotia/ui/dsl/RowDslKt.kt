/*
 * Extends Kotlin UI DSL rows with builders that create or fetch a cell, apply fixed styling or
 * wiring, then run the caller's init block on that cell and return it. Since init always runs
 * last, it can override defaults set before it. The checkbox builder binds to a Boolean property,
 * while the dropdown and colour picker builders restyle their Swing components directly.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.BorderFactory
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColorPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.reflect.KMutableProperty0

fun <T : JComponent> Row.cell(component: T, init: Cell<T>.() -> Unit): Cell<T> {
    val cell = cell(component)
    cell.init()
    return cell
}

fun Row.html(text: String, init: Cell<JEditorPane>.() -> Unit): Cell<JEditorPane> {
    val cell = text(text)
    cell.init()
    return cell
}

fun Row.label(text: String, init: Cell<JComponent>.() -> Unit): Cell<JLabel> {
    val cell = label(text)
    cell.init()
    return cell
}

/**
 * Clicking the link opens the given URL in the system browser through BrowserUtil.
 */
fun Row.link(text: String, url: String, init: Cell<JComponent>.() -> Unit = {}) = link(text) {
    BrowserUtil.browse(url)
}.apply {
    init()
}

fun Row.link(text: String, action: () -> Unit, init: Cell<JComponent>.() -> Unit = {}) =
    link(text) { action() }.apply {
        init()
    }

fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: Cell<ExtendableTextField>.() -> Unit = {},
): Cell<ExtendableTextField> = cell(ExtendableTextField(text, columns)).apply { init() }

fun Row.titledSeparator(text: String, init: Cell<TitledSeparator>.() -> Unit = {}) =
    cell(TitledSeparator(text)) {
        horizontalAlignFill()
        init()
    }

/**
 * The property is read once when the row is built, and each later toggle writes the new state back
 * to it.
 */
fun Row.checkBox(
    text: String,
    prop: KMutableProperty0<Boolean>,
    init: Cell<JBCheckBox>.() -> Unit = {},
) = checkBox(text)
    .applyToComponent { isSelected = prop.get() }
    .onChange { prop.set(it.isSelected) }
    .apply { init() }

/**
 * Only direct child text fields present at build time get the border.
 */
fun Row.colorPicker(init: Cell<ColorPanel>.() -> Unit = {}) = cell(ColorPanel())
    .applyToComponent {
        // Give the panel's inner text fields a line border
        components.filterIsInstance<JTextField>().forEach {
            it.border = BorderFactory.createLineBorder()
        }
    }
    .apply { init() }

fun <T> Row.dropdown(items: Collection<T>, init: Cell<ComboBox<T>>.() -> Unit = {}) = comboBox(items).apply {
    applyToComponent {
        // Swaps in a Darcula combo box UI whose border insets are 0 at top and bottom and 5 at
        // left and right.
        setUI(object : DarculaComboBoxUI() {
            override fun getBorderInsets(c: Component?): JBInsets {
                return JBUI.insets(0, 5)
            }
        })
    }
    // Gaps are cleared before init, so the caller can still set its own.
    noGaps()
    init()
}
