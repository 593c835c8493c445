package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.BorderFactory
import com.github.cyvotia.ui.component.LabelButton
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColorPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.reflect.KMutableProperty0

/**
 * Add any component to `Row`.
 */
fun <T : JComponent> Row.cell(component: T, init: (Cell<T>) -> Unit): Cell<T> {
    // Resolves to the single-argument library overload, not this function, so there is no
    // recursion.
    val cell = cell(component)
    init(cell)
    return cell
}

/**
 * Add html component using [text] as text.
 */
fun Row.html(text: String, init: (Cell<JEditorPane>) -> Unit): Cell<JEditorPane> {
    val cell = text(text)
    init(cell)
    return cell
}

/**
 * Add an icon component showing [icon].
 */
fun Row.icon(icon: Icon, init: (Cell<JComponent>) -> Unit): Cell<JLabel> {
    val cell = icon(icon)
    init(cell)
    return cell
}

/**
 * Add a label using [text] as label.
 */
fun Row.label(text: String, init: (Cell<JComponent>) -> Unit): Cell<JLabel> {
    val cell = label(text)
    init(cell)
    return cell
}

/**
 * Add a description label using [comment] as text.
 */
fun Row.description(comment: String, init: (Cell<JComponent>) -> Unit): Cell<JEditorPane> {
    val cell = comment(comment)
    init(cell)
    return cell
}

/**
 * Add a link that opens [url] in the browser.
 */
fun Row.link(text: String, url: String, init: (Cell<JComponent>) -> Unit = {}): Cell<ActionLink> {
    // The url is captured, and the browser opens on every click.
    val cell = link(text) { BrowserUtil.browse(url) }
    init(cell)
    return cell
}

/**
 * Add a link that runs [action] when clicked.
 */
fun Row.link(text: String, action: () -> Unit, init: (Cell<JComponent>) -> Unit = {}): Cell<ActionLink> {
    val cell = link(text) { action() }
    init(cell)
    return cell
}

fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: (Cell<ExtendableTextField>) -> Unit = {}
) = cell(ExtendableTextField(text, columns)).apply { init(this) }

/**
 * Create [JBTextField] with label, filling the text field with
 * the value of [prop], and setting [prop] to the text field value
 * when the text changes.
 */
fun Row.textField(
    label: String,
    prop: KMutableProperty0<String>,
    init: (Cell<JBTextField>) -> Unit = {}
): Cell<JBTextField> {
    val cell = textField()
        .label(label)
        .applyToComponent {
            // Runs before onTextChange is registered, so loading the initial value does not write
            // back to prop.
            text = prop.get()
        }
        .onTextChange {
            prop.set(it.text)
        }
        .also { init(it) }
    return cell
}

fun Row.titledSeparator(text: String, init: (Cell<TitledSeparator>) -> Unit = {}): Cell<TitledSeparator> =
    cell(TitledSeparator(text)) {
        // Fill is applied before init, so the caller can still override the alignment.
        it.horizontalAlignFill()
        init(it)
    }

/**
 * Create [JBCheckBox] selected according to the value of [prop],
 * and setting [prop] to the checkbox value when the selection
 * changes.
 */
fun Row.checkBox(
    text: String,
    prop: KMutableProperty0<Boolean>,
    init: (Cell<JBCheckBox>) -> Unit = {}
): Cell<JBCheckBox> {
    val cell = checkBox(text)
        .applyToComponent {
            // Set before onChange is registered, so the initial selection does not write back to
            // prop.
            isSelected = prop.get()
        }
        .onChange {
            prop.set(it.isSelected)
        }
        .also { init(it) }
    return cell
}

fun Row.colorPicker(init: (Cell<ColorPanel>) -> Unit = {}): Cell<ColorPanel> {
    val cell = cell(ColorPanel())
        .applyToComponent {
            // Give the color panel's text fields a line border
            for (component in components) {
                // Only the text-field children get the border; other children keep their own.
                if (component is JTextField) {
                    component.border = BorderFactory.createLineBorder()
                }
            }
        }
    init(cell)
    return cell
}

fun <T> Row.dropdown(
    items: Collection<T>,
    init: (Cell<ComboBox<T>>) -> Unit = {}
): Cell<ComboBox<T>> {
    val cell = comboBox(items)
    cell.applyToComponent {
        // Swaps in a custom UI so the combo box has no vertical inset and 5 (scaled) on the left
        // and right; noGaps below also drops the row spacing around it.
        ui = object : DarculaComboBoxUI() {
            override fun getBorderInsets(c: Component?) = JBUI.insets(0, 5)
        }
    }
    cell.noGaps()
    init(cell)
    return cell
}

fun Row.button(text: String, onClick: (JButton) -> Unit, init: (Cell<JButton>) -> Unit = {}): Cell<JButton> {
    val button = JButton(text)
    // Non-opaque, so the panel background shows around the button.
    button.isOpaque = false
    // The button itself is passed to onClick so the handler can change it, for example to disable
    // it or relabel it.
    button.addActionListener{ onClick(button) }
    val cell = cell(button)
    init(cell)
    return cell
}

fun Row.labelButton(text: String, init: (Cell<LabelButton>) -> Unit = {}): Cell<LabelButton> {
    val cell = cell(LabelButton(text))
    init(cell)
    return cell
}
