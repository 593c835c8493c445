/*
 * Extends the Kotlin UI DSL Row with helpers that create a component cell, configure it, and then
 * run a caller-supplied init block on the finished cell. Input helpers bind a Kotlin property to
 * their component and also write each edit back to it, so the property follows the UI as the user
 * types or clicks. The integer helper attaches a ComponentValidator that reruns through
 * revalidateOnTextChange. Dropdowns are built on DropdownComboBox with BorderedComboBoxUI, and the
 * color picker gets line borders on its inner text fields.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.BorderFactory
import com.github.cyvotia.ui.component.LabelButton
import com.github.cyvotia.ui.component.onChange
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ColorPanel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.toMutableProperty
import java.awt.event.HierarchyEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import kotlin.reflect.KMutableProperty0

/**
 * Adds the component first and only then runs init, so init works on a cell already placed in the
 * row; the helpers below follow the same create, init, return order.
 */
fun <T : JComponent> Row.cell(
    component: T,
    init: Cell<T>.() -> Unit
): Cell<T> {
    val cell = cell(component)
    cell.init()
    return cell
}

fun Row.html(
    text: String,
    init: Cell<JEditorPane>.() -> Unit
): Cell<JEditorPane> {
    val cell = text(text)
    cell.init()
    return cell
}

/**
 * Init is typed on Cell<JComponent>, so it can only use settings shared by all cells, while the
 * returned cell keeps its JLabel type.
 */
fun Row.icon(
    icon: Icon,
    init: Cell<JComponent>.() -> Unit
): Cell<JLabel> {
    val cell = icon(icon)
    cell.init()
    return cell
}

fun Row.label(
    text: String,
    init: Cell<JComponent>.() -> Unit
): Cell<JLabel> {
    val cell = label(text)
    cell.init()
    return cell
}

/**
 * Uses the row's comment builder, so the text becomes a comment cell rather than a label.
 */
fun Row.description(
    comment: String,
    init: Cell<JComponent>.() -> Unit
): Cell<JEditorPane> {
    val cell = this.comment(comment)
    cell.init()
    return cell
}

fun Row.link(
    text: String,
    url: String,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> {
    // The url is captured and opened through BrowserUtil on each click.
    val cell = link(text) { BrowserUtil.browse(url) }
    cell.init()
    return cell
}

fun Row.link(
    text: String,
    action: () -> Unit,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> {
    val cell = link(text) { action() }
    cell.init()
    return cell
}

fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: Cell<ExtendableTextField>.() -> Unit = {}
): Cell<ExtendableTextField> {
    // Columns sets the field's preferred width in character columns, 20 unless given.
    val cell = cell(ExtendableTextField(text, columns))
    cell.init()
    return cell
}

/**
 * The binding reads the field's char array as a String, and onChanged also copies every edit into
 * prop at once, so prop does not wait for the panel to apply.
 */
fun Row.passwordField(
    prop: KMutableProperty0<String>,
    init: Cell<JBPasswordField>.() -> Unit = {}
): Cell<JBPasswordField> = passwordField()
    .bind({ String(it.password) }, { component, value -> component.text = value }, prop.toMutableProperty())
    .onChanged { prop.set(String(it.password)) }
    .also {
        it.init()
    }

/**
 * The field is created without a name and limited to min..max. The validator below checks the raw
 * text as typed and reports problems on this same component.
 */
fun Row.integerField(
    min: Int,
    max: Int,
    prop: KMutableProperty0<Int>,
    defaultValue: Int? = null,
    init: Cell<IntegerField>.() -> Unit = {},
): Cell<IntegerField> = cell(IntegerField(null, min, max))
    .bind(IntegerField::getValue, IntegerField::setValue, prop.toMutableProperty())
    .applyToComponent {
        defaultValue?.let { setDefaultValue(it) }
        ComponentValidator(IntegerFieldDisposable()).apply {
            withValidator {
                // Null text counts as empty. With min 1 and max 10, blank gives the required
                // message, " 12 " trims to 12 and gives the range message, "abc" throws
                // NumberFormatException and gives the not-integer message, and "7" returns null,
                // meaning valid.
                val text = text?.trim() ?: ""
                if (text.isEmpty()) {
                    ValidationInfo("Value is required", this@applyToComponent)
                } else {
                    try {
                        val value = text.toInt()
                        if (value < min || value > max) {
                            ValidationInfo("Value should be between $min and $max", this@applyToComponent)
                        } else {
                            null
                        }
                    } catch (e: NumberFormatException) {
                        ValidationInfo("Value $text is not an integer number", this@applyToComponent)
                    }
                }
            }
            installOn(this@applyToComponent)
            // installOn attaches the validator to the field, and this call then reruns it after
            // every document edit.
            this@applyToComponent.revalidateOnTextChange(this)
        }
    }
    .onChanged { prop.set(it.value) }
    .also { it.init() }

fun Row.textField(
    prop: KMutableProperty0<String>,
    init: Cell<JBTextField>.() -> Unit = {}
): Cell<JBTextField> = onTextChange(textField().bindText(prop)) { prop.set(it.text) }.also { it.init() }

fun Row.textField(
    label: String,
    prop: KMutableProperty0<String>,
    init: Cell<JBTextField>.() -> Unit = {}
): Cell<JBTextField> = onTextChange(textField().label(label).bindText(prop)) { prop.set(it.text) }.also { it.init() }

/**
 * Fill alignment is set before init runs, so init can still override it.
 */
fun Row.titledSeparator(
    text: String,
    init: Cell<TitledSeparator>.() -> Unit = {}
): Cell<TitledSeparator> = cell(TitledSeparator(text)) {
    horizontalAlignFill()
    init()
}

fun Row.checkBox(
    text: String,
    prop: KMutableProperty0<Boolean>,
    init: Cell<JBCheckBox>.() -> Unit = {}
): Cell<JBCheckBox> = onChange(checkBox(text).bindSelected(prop)) { prop.set(it.isSelected) }.also { it.init() }

fun Row.colorPicker(
    init: Cell<ColorPanel>.() -> Unit = {}
): Cell<ColorPanel> {
    // Only JTextField children present when the picker is created get the line border.
    return cell(ColorPanel()).applyToComponent {
        components.filterIsInstance<JTextField>().forEach {
            it.border = BorderFactory.createLineBorder()
        }
    }.also { init(it) }
}

/**
 * Builds on the items-only dropdown below, so reset selects prop's value and each new selection is
 * written back to prop.
 */
fun <T> Row.dropdown(
    items: Collection<T>,
    prop: KMutableProperty0<T>,
    init: Cell<ComboBox<T>>.() -> Unit = {}
): Cell<ComboBox<T>> = dropdown(items) {
    // Falls back to the property value while nothing is selected
    bind({ it.selectedItem as T? ?: prop.get() }, { c, v -> c.selectedItem = v }, prop.toMutableProperty())
    // A null selection is skipped, so prop keeps its last value while the selection is cleared.
    applyToComponent { this.onChange { it.selectedItem?.let { value -> prop.set(value as T) } } }
    init()
}

/**
 * Items are added in collection order, and duplicates are added as separate entries. The UI is
 * swapped before init runs, so init sees the bordered look.
 */
fun <T> Row.dropdown(
    items: Collection<T>,
    init: Cell<ComboBox<T>>.() -> Unit = {}
): Cell<ComboBox<T>> = DropdownComboBox<T>().also { items.forEach(it::addItem) }
    .let { cell(it) }
    .applyToComponent {
        // Assigning ui runs installDefaults, which is where BorderedComboBoxUI sets the Darcula
        // border.
        ui = BorderedComboBoxUI()
    }.also { init(it) }

fun Row.button(
    text: String,
    onClick: (JButton) -> Unit,
    init: Cell<JButton>.() -> Unit = {}
): Cell<JButton> {
    val button = JButton(text)
    button.isOpaque = false
    // The listener passes the button itself to onClick, so the callback can change its text or
    // state.
    button.addActionListener { onClick(button) }
    return cell(button).also { it.init() }
}

fun Row.labelButton(
    text: String,
    init: Cell<LabelButton>.() -> Unit = {}
): Cell<LabelButton> {
    return cell(LabelButton(text)).also { it.init() }
}

// Revalidates on every text change and keeps the listener registered across parent changes
fun JTextField.revalidateOnTextChange(validator: ComponentValidator) {
    // A single listener instance is kept so the hierarchy handler can remove and re-add that exact
    // object.
    val documentListener = object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) = validator.revalidate()
    }
    document.addDocumentListener(documentListener)

    // Reacts only to parent changes: once detached, the field stops revalidating, and once
    // attached again, it resumes.
    addHierarchyListener { e ->
        if (e.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong() != 0L) {
            if (parent == null) {
                document.removeDocumentListener(documentListener)
            } else {
                // Re-register the listener once the field has a parent again
                document.removeDocumentListener(documentListener)
                // Removing before adding keeps at most one copy registered, so revalidation runs
                // once per edit even after repeated moves.
                document.addDocumentListener(documentListener)
            }
        }
    }
}
