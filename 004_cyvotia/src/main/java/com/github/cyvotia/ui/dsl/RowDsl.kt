/*
 * Extension functions on the IntelliJ UI DSL Row add a cell for a component and then run a
 * caller-supplied init block on that same Cell, so each widget can be configured inline where it
 * is declared. The textField and checkBox variants bind the component to a KMutableProperty0: they
 * read the property once when built and write it back on every edit. Other helpers wrap platform
 * widgets with fixed settings that are applied before init, so init can still override them.
 */
package com.github.cyvotia.ui.dsl

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.ColorPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row

import javax.swing.JComponent
import javax.swing.JEditorPane

import kotlin.reflect.KMutableProperty0

import org.jetbrains.annotations.NonNls

/**
 * Wraps the DSL's plain cell(component) so that a configuration block can follow it; the block
 * runs on the returned Cell.
 */
fun <T : JComponent> Row.cell(component: T, init: Cell<T>.() -> Unit) =
    cell(component).apply { init(this) }

inline fun Row.html(@NlsContexts.DialogMessage text: String, init: Cell<JEditorPane>.() -> Unit) =
    text(text).apply { init(this) }

inline fun Row.label(text: String, init: Cell<JComponent>.() -> Unit) =
    label(text).apply { init(this) }

/**
 * A click opens url through BrowserUtil; init defaults to a no-op block.
 */
inline fun Row.link(
    text: String,
    url: String,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> = link(text) { BrowserUtil.browse(url) }.apply { init(this) }

/**
 * crossinline is required because action is called from inside the click lambda, so it cannot make
 * a non-local return.
 */
inline fun Row.link(
    text: String,
    crossinline action: () -> Unit,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> = link(text) { action() }.apply { init(this) }

inline fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: Cell<ExtendableTextField>.() -> Unit = {}
) = cell(ExtendableTextField(text, columns)).apply { init(this) }

/**
 * The property is read only here, when the field is built, so later changes to prop do not show up
 * in the field, while every text change writes the full text back.
 */
fun Row.textField(
    label: String,
    prop: KMutableProperty0<String>,
    init: Cell<JBTextField>.() -> Unit = {}
) =
    textField()
        .label(label)
        .applyToComponent { text = prop.get() }
        .onTextChange { prop.set(it.text) }
        .apply { init(this) }

fun Row.titledSeparator(
    text: String,
    init: Cell<TitledSeparator>.() -> Unit = {}
) = cell(TitledSeparator(text)) {
    // Fill is set before init, so a caller's init can still change the alignment.
    horizontalAlignFill()
    init(this)
}

fun Row.checkBox(
    text: String,
    prop: KMutableProperty0<Boolean>,
    init: Cell<JBCheckBox>.() -> Unit = {}
) =
    checkBox(text).applyToComponent { isSelected = prop.get() }.onChange {
        // Every toggle writes the new state to prop, mirroring the text binding in textField.
        prop.set(it.isSelected)
    }.apply { init(this) }

fun Row.colorPicker(
    init: Cell<ColorPanel>.() -> Unit = {}
) =
    cell(ColorPanel()).applyToComponent { setEditable(true) }.apply { init(this) }

inline fun <reified T : Any> Row.dropdown(
    items: Collection<T>,
    init: Cell<ComboBox<T>>.() -> Unit = {}
) = comboBox(items).apply {
    // Turns off the Swing popup on the ComboBox, and noGaps is applied next; both run before init.
    applyToComponent { setSwingPopup(false) }
    noGaps()
    init(this)
}

/**
 * There is no init block here; the clone keeps presentation changes on this button away from the
 * action's template, and the button uses the toolbar's default minimum size.
 */
fun Row.button(
    action: AnAction,
    actionPlace: @NonNls String = ActionPlaces.UNKNOWN,
) =
    cell(ActionButton(action, action.templatePresentation.clone(), actionPlace, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
