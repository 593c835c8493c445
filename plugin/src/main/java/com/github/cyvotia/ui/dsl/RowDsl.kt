/*
 * Extends the IntelliJ UI DSL Row with helpers that build a Swing component, wrap it in a Cell,
 * run a caller-supplied init block on that cell and return the cell for further chaining. Most
 * helpers follow one order: create the component, seed it from a Kotlin property through
 * applyToComponent, register a listener that writes changes back to the property, and only then
 * apply init. Because init runs last, the caller's configuration can override the defaults set
 * here. The integer field adds live range validation tied to its document. The dropdown replaces
 * its preferred width with a cached measurement of the longest item. No state is shared between
 * helpers, and each call builds independent components.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.BorderFactory
import com.github.cyvotia.ui.component.LabelButton
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI
import com.intellij.openapi.Disposable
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
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Font
import java.awt.event.HierarchyEvent
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.ListDataEvent
import javax.swing.plaf.basic.BasicArrowButton
import kotlin.math.min
import kotlin.reflect.KMutableProperty0

// Width limits (unscaled) used when calculating the preferred width of a dropdown
private const val DROPDOWN_DEFAULT_ARROW_BUTTON_WIDTH = 20
/**
 * Both constants pass through JBUI.scale before they are compared with pixel widths, so under a 2x
 * scale the cap becomes 800 pixels and the fallback arrow width becomes 40.
 */
private const val DROPDOWN_MAX_WIDTH_UNSCALED = 400

/**
 * Adds a component to the row with configuration support.
 *
 * This is a convenience overload that combines the `cell()` call with the `init()`
 * configuration in a single step.
 *
 * ## Usage Examples
 * ```kotlin
 * cell(JBPanel()) { /* configuration */ }
 * ```
 *
 * ## Return Value
 * Returns the `Cell<T>` object for the added component, allowing further
 * manipulation and configuration beyond the DSL configuration block.
 *
 * ## Type Safety
 * The generic type `<T : JComponent>` ensures that only components that extend
 * `JComponent` can be added, providing compile-time type safety.
 *
 * ## Note
 * This method combines the functionality of:
 * ```kotlin
 * val cell = cell(component)
 * init(cell)
 * cell
 * ```
 *
 * @param component The component to add
 * @param init The configuration block to apply to the component's `Cell`
 * @return The `Cell<T>` object for further manipulation
 */
fun <T : JComponent> Row.cell(component: T, init: Cell<T>.() -> Unit): Cell<T> {
    // Applies init right after the component is added, so settings made inside init take effect
    // before the caller gets the cell back; most helpers below end with the same apply(init) step.
    return cell(component).apply(init)
}

/**
 * ## Purpose
 * Adds HTML content to the row by creating a `JEditorPane` component. This is useful for
 * displaying rich text content, hyperlinks, or any HTML-formatted text within
 * a dialog or panel.
 *
 * ## Usage Example
 * ```kotlin
 * html("<html><body><p>Hello <a href='https://example.com'>hello</a></p></body></html>") {
 *     // Access the Cell<JEditorPane> here for additional configuration
 * }
 * ```
 *
 * ## Return Value
 * The method returns the `Cell<JEditorPane>` of the added component.
 *
 * @param text The HTML content `String` to be displayed in the `JEditorPane`
 * @param init A lambda function to configure the resulting `Cell<JEditorPane>`.
 *
 * ## Technical Note
 * This method combines the `text` method with the specified [init] block, creating and
 * configuring an HTML-enabled text component in one step.
 *
 * @see text
 */
fun Row.html(text: String, init: Cell<JEditorPane>.() -> Unit): Cell<JEditorPane> {
    // Delegates to Row.text and then applies init to the resulting editor pane cell; the markup in
    // text is passed through as given.
    return text(text).apply(init)
}

/**
 * Adds an icon to the row with additional configuration options.
 *
 * ## Purpose
 * This method adds an `Icon` to the row and configures the resulting cell through [init].
 *
 * ## Usage Examples
 * ```kotlin
 * icon(errorIcon) {
 *     align(AlignX.RIGHT)
 * }
 * ```
 *
 * ## Return Value
 * Returns a `Cell<JLabel>` instance that represents the added icon,
 * allowing further chaining of configuration methods if needed.
 *
 * @param icon The `Icon` to display in the row
 * @param init DSL block to configure the icon's cell by providing an extension function to the `Cell<JComponent>` context
 * @return The configured `Cell` containing the icon
 *
 * @see icon(icon: Icon?)
 */
fun Row.icon(icon: Icon, init: Cell<JComponent>.() -> Unit): Cell<JLabel> {
    // The init block receives the cell typed as Cell<JComponent>, so it can use only the generic
    // cell API, while the returned value keeps the Cell<JLabel> type.
    return icon(icon).apply(init)
}

/**
 * Adds a text label to the row with additional configuration options.
 *
 * ## Purpose
 * This method creates a label component with the specified [text] content and configures
 * the resulting [Cell] through a DSL-style block in the `Cell<JComponent>` context.
 *
 * ## Usage Examples
 * ```kotlin
 * label("Complex Label") {
 *     gap(RightGap.SMALL)
 * }
 * ```
 *
 * ## Return Value
 * Returns a `Cell<JLabel>` instance representing the added label,
 * allowing further configuration if needed.
 *
 * @param text The text content to display in the label
 * @param init Configuration block for the label by providing an extension function to the `Cell<JComponent>` context
 * @return The configured Cell containing the label
 */
fun Row.label(text: String, init: Cell<JComponent>.() -> Unit): Cell<JLabel> {
    // As with icon, init sees a Cell<JComponent> view of the label cell, and the same cell object
    // is returned typed as Cell<JLabel>.
    return label(text).apply(init)
}

/**
 * ## Purpose
 * Adds a comment to the row. The comment is rendered in a `JEditorPane`, so it
 * may contain HTML formatting such as links.
 *
 * ## Usage Example
 * ```kotlin
 * description("This is a <a href='https://example.com'>clickable link</a>.") {
 *     // Access and modify the Cell here
 * }
 * ```
 *
 * ## Return Value
 * The method returns the `Cell<JEditorPane>` of the added comment.
 *
 * @param comment The HTML-formatted text content of the description.
 * @param init A lambda function to configure the resulting cell.
 *
 * ## Technical Note
 * This method combines `Row.comment` with the specified `init` block.
 *
 * @see link
 */
fun Row.description(comment: String, init: Cell<JComponent>.() -> Unit): Cell<JEditorPane> {
    // Wraps Row.comment rather than adding a new component, so the result is the editor pane cell
    // produced by comment, with init applied through its Cell<JComponent> view.
    return comment(comment).apply(init)
}

/**
 * ## Purpose
 * This method creates a clickable link that opens the provided [url] in the default
 * browser when clicked.
 *
 * ## Usage Example
 * ```kotlin
 * link("Visit our website", "https://example.com")
 * ```
 *
 * ## Return Value
 * Returns a `Cell<ActionLink>` instance that represents the created link.
 *
 * @param text The display text of the link, which users can click
 * @param url The target URL to open when the link is clicked
 * @param init An optional lambda function to further configure the cell.
 *             Defaults to an empty lambda.
 *
 * ## Technical Note
 * This method uses `BrowserUtil.browse()` to open the URL in the default browser.
 *
 * @see ActionLink
 * @see com.intellij.ide.BrowserUtil
 */
fun Row.link(text: String, url: String, init: Cell<JComponent>.() -> Unit = {}): Cell<ActionLink> {
    // The url is captured by the click handler and passed to BrowserUtil.browse each time the link
    // is activated, exactly as given.
    return link(text) { BrowserUtil.browse(url) }.apply(init)
}

/**
 * Adds a clickable link to the row that executes a custom action when pressed.
 *
 * ## Usage Examples
 * ```kotlin
 * link("Reset to defaults", { resetConfiguration() })
 * ```
 *
 * ## Action Handling
 * The [action] lambda function will be executed whenever the link is pressed.
 *
 * ## Return Value
 * Returns a `Cell<ActionLink>` representing the added link, allowing for further
 * configuration or manipulation if needed.
 *
 * @param text The display text for the link
 * @param action Callback executed when the link is pressed
 * @param init Configuration block by providing an extension function to the `Cell<JComponent>` context
 * @return The configured `Cell<ActionLink>` containing the new link
 *
 * @see ActionLink
 */
fun Row.link(text: String, action: () -> Unit, init: Cell<JComponent>.() -> Unit = {}): Cell<ActionLink> {
    // The event argument supplied by the underlying link callback is dropped, so action takes no
    // parameters; action runs on every activation of the link.
    return link(text) { action() }.apply(init)
}

/**
 * Adds an extendable text field to the row with additional configuration options.
 *
 * ## Purpose
 * This method adds an `ExtendableTextField` with initial text and the given number
 * of columns and configures it using DSL-style syntax.
 *
 * ## Usage Examples
 * ```kotlin
 * extendableTextField(
 *     text = "default value",
 *     columns = 40
 * )
 * ```
 *
 * ## Return Value
 * Returns a `Cell<ExtendableTextField>` instance that represents the added field,
 * allowing for further chained configuration if needed.
 *
 * @param text Initial text content of the field
 * @param columns Width of the field in columns (determines preferred width)
 * @param init Configuration block for the field by providing an extension function to the `Cell<ExtendableTextField>` context
 * @return The configured `Cell<ExtendableTextField>` containing the new field
 *
 * @see com.intellij.ui.components.fields.ExtendableTextField
 */
fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: Cell<ExtendableTextField>.() -> Unit = {}
): Cell<ExtendableTextField> {
    // Columns defaults to 20 and feeds the preferred width of the field through the
    // ExtendableTextField constructor; init runs after the cell is created.
    return cell(ExtendableTextField(text, columns)).apply(init)
}

/**
 * Adds a password field to the row with property binding and configuration options.
 *
 * ## Purpose
 * This method creates a `JBPasswordField` that synchronizes its content
 * with a mutable string property. The field's text updates are propagated to the
 * provided property when the field changes.
 *
 * ## Usage Examples
 * ```kotlin
 * passwordField(::password)
 * ```
 *
 * ## Property Binding
 * - Initial value is set from the property value
 * - Changes to the field update the property
 * - The password is stored as a string
 *
 * ## Return Value
 * Returns a `Cell<JBPasswordField>` instance that represents the added field,
 * allowing for further configuration if needed.
 *
 * @param prop Mutable property to bind the field's content to
 * @param init Configuration block for the field by providing an extension function to the `Cell<JBPasswordField>` context
 * @return The configured `Cell<JBPasswordField>` containing the new field
 *
 * @see com.intellij.ui.components.JBPasswordField
 */
fun Row.passwordField(
    prop: KMutableProperty0<String>,
    init: Cell<JBPasswordField>.() -> Unit = {}
): Cell<JBPasswordField> {
    // The initial text is set before onChanged is registered, so seeding the field from prop does
    // not write back; afterwards every change copies the field's char array into a new String and
    // stores it in prop.
    return passwordField()
        .applyToComponent { text = prop.get() }
        .onChanged { prop.set(String(it.password)) }
        .apply(init)
}

/**
 * Adds an integer input field with value validation and automatic property binding.
 *
 * ## Purpose
 * This method creates an `IntegerField` that validates its text against the range
 * [min]..[max] while typing, synchronizes with an integer property, and provides optional
 * default value support.
 *
 * ## Usage Examples
 * ```kotlin
 * integerField(
 *     min = 1,
 *     max = 100,
 *     prop = ::quantity,
 *     defaultValue = 50
 * )
 * ```
 *
 * @param min Minimum allowed value
 * @param max Maximum allowed value
 * @param prop Mutable integer property to bind to
 * @param defaultValue Optional default value of the field
 * @param init Configuration block for the field by providing an extension function to the `Cell<IntegerField>` context
 * @return The configured `Cell<IntegerField>` containing the new field
 *
 * @see com.intellij.ui.components.fields.IntegerField
 */
fun Row.integerField(
    min: Int,
    max: Int,
    prop: KMutableProperty0<Int>,
    defaultValue: Int? = null,
    init: Cell<IntegerField>.() -> Unit = {}
): Cell<IntegerField> {
    // The field is built with null as its first constructor argument plus the given min and max;
    // the property value, validator and listeners are all installed inside applyToComponent before
    // onChanged and init are attached.
    val cell = cell(IntegerField(null, min, max))
        .applyToComponent {
            // Seeds the field from the property before any listener in this block exists, so this
            // assignment triggers neither validation nor a property write.
            value = prop.get()
            // Set default value if provided
            if (defaultValue != null) {
                // Applied only when the caller passes a non-null value; with null, the field's
                // defaultValue property is left untouched.
                this.defaultValue = defaultValue
            }

            // Setup validation
            val validator = ComponentValidator(object : Disposable {
                // The validator requires a Disposable; the one passed here is an anonymous object
                // whose dispose body is empty.
                override fun dispose() {}
            })
                .withValidator {
                    // Trims the current text and treats null as empty, so whitespace-only input
                    // counts as missing. Example with min 1 and max 100: "" gives the required
                    // message, " 42 " parses to 42 and returns null (valid), "0" gives the range
                    // message and "4x" gives the not-an-integer message.
                    val text = this.text?.trim() ?: ""
                    if (text.isEmpty()) {
                        return@withValidator ValidationInfo("Value is required", this)
                    }
                    // toInt also throws NumberFormatException for digits outside the Int range,
                    // such as "99999999999", so overflowing input gets the not-an-integer message
                    // rather than the range message.
                    try {
                        val value = text.toInt()
                        when {
                            // The range check is inclusive at both ends, so min and max themselves
                            // are accepted.
                            value !in min..max -> ValidationInfo("Value should be between $min and $max", this)
                            else -> null
                        }
                    } catch (e: NumberFormatException) {
                        ValidationInfo("Value $text is not an integer number", this)
                    }
                }.also { it.installOn(this) }
            // Add listener for text changes
            val documentListener = object : DocumentAdapter() {
                // Re-runs the validator on every insert, remove or attribute change in the
                // document, so the validation message updates as the user types.
                override fun textChanged(e: DocumentEvent) {
                    validator.revalidate()
                }
            }
            // The listener is kept in a local so that the hierarchy listener below can remove this
            // same instance later.
            document.addDocumentListener(documentListener)

            // Remove the listener once the component is removed from its parent
            addHierarchyListener { e ->
                if (e.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong() != 0L) {
                    // Runs whenever the parent changed; the listener is removed and, when the
                    // field has a new parent, registered again, so it is never added twice.
                    document.removeDocumentListener(documentListener)
                    if (parent != null) document.addDocumentListener(documentListener)
                }
            }
        }.onChanged { prop.set(it.value) }

    // onChanged was attached after applyToComponent, so the seeding assignment above does not
    // write back to prop; init runs last on the finished cell.
    return cell.apply(init)
}

/**
 * Adds an unlabeled text field to the row with automatic property binding.
 *
 * ## Purpose
 * This method creates a basic `JBTextField` that synchronizes its content
 * with a mutable string property. The field's text updates are propagated to the provided property as the user types.
 *
 * ## Usage Examples
 * ```kotlin
 * textField(
 *     prop = ::username
 * ) {
 *     columns(20)
 * }
 * ```
 *
 * ## Property Binding
 * - Initial value is set from the property value
 * - Changes to the field update the property
 *
 * ## Return Value
 * Returns a `Cell<JBTextField>` instance that represents the added field,
 * allowing for further configuration if needed.
 *
 * @param prop Mutable property to bind the field's content to
 * @param init Configuration block for the field by providing an extension function to the `Cell<JBTextField>` context
 * @return The configured `Cell<JBTextField>` containing the new field
 *
 * @see com.intellij.ui.components.JBTextField
 */
fun Row.textField(prop: KMutableProperty0<String>, init: Cell<JBTextField>.() -> Unit = {}): Cell<JBTextField> =
    textField()
        .applyToComponent { text = prop.get() }
        .onTextChange { prop.set(it.text) }
        .apply(init)

/**
 * Adds a labeled text field to the row with automatic property binding.
 *
 * ## Purpose
 * Similar to the unlabeled text field, but adds a descriptive label.
 * The field synchronizes with the provided property and updates as the user types.
 *
 * ## Usage Examples
 * ```kotlin
 * textField(
 *     label = "Username:",
 *     prop = ::username
 * )
 * ```
 *
 * ## Return Value
 * Returns a `Cell<JBTextField>` instance that represents the labeled field,
 * allowing for further configuration if needed.
 *
 * @param label Descriptive text to display next to the field
 * @param prop Mutable property to bind the field's content to
 * @param init Configuration block for the field by providing an extension function to the `Cell<JBTextField>` context
 * @return The configured `Cell<JBTextField>` containing the new labeled field
 *
 * @see com.intellij.ui.components.JBTextField
 */
fun Row.textField(label: String, prop: KMutableProperty0<String>, init: Cell<JBTextField>.() -> Unit = {}): Cell<JBTextField> =
    textField()
        .label(label)
        .applyToComponent { text = prop.get() }
        .onTextChange { prop.set(it.text) }
        .apply(init)

/**
 * Adds a titled separator to the row with additional configuration options.
 *
 * ## Purpose
 * This method adds a section header with text that fills the available width
 * of the row.
 *
 * ## Usage Examples
 * ```kotlin
 * titledSeparator("Advanced Settings")
 * ```
 *
 * ## Return Value
 * Returns a `Cell<TitledSeparator>` instance that represents the separator,
 * allowing for further configuration if needed.
 *
 * @param text The text to display in the separator
 * @param init Configuration block for the separator by providing an extension function to the `Cell<TitledSeparator>` context
 * @return The configured `Cell<TitledSeparator>` containing the new separator
 *
 * @see com.intellij.ui.TitledSeparator
 */
fun Row.titledSeparator(text: String, init: Cell<TitledSeparator>.() -> Unit = {}): Cell<TitledSeparator> {
    // Uses the cell overload with an init block defined above; horizontalAlignFill runs first so
    // the separator spans the row, and the caller's init runs after it and can change that
    // alignment.
    return cell(TitledSeparator(text)) {
        horizontalAlignFill()
        init()
    }
}

/**
 * Adds a checkbox to the row with property binding and optional configuration.
 *
 * ## Purpose
 * This method creates a checkbox that synchronizes its selected state
 * with a boolean property. The checkbox's state updates are propagated to the provided
 * property as the user interacts with the component.
 *
 * ## Usage Examples
 * ```kotlin
 * checkBox(
 *     text = "Enable advanced features",
 *     prop = ::enableAdvanced
 * )
 * ```
 *
 * ## Property Binding
 * - Initial state is set from the property value
 * - Changes to the checkbox update the property
 *
 * ## Return Value
 * Returns a `Cell<JBCheckBox>` instance representing the added checkbox,
 * allowing for further configuration if needed.
 *
 * @param text The label text to display next to the checkbox
 * @param prop Mutable property to bind the checkbox's state to
 * @param init Configuration block for the checkbox by providing an extension function to the `Cell<JBCheckBox>` context
 * @return The configured `Cell<JBCheckBox>` containing the new checkbox
 *
 * @see com.intellij.ui.components.JBCheckBox
 */
fun Row.checkBox(text: String, prop: KMutableProperty0<Boolean>, init: Cell<JBCheckBox>.() -> Unit = {}): Cell<JBCheckBox> {
    // The selection is seeded from prop before onChange is attached, so the initial state is not
    // written back; each later toggle stores isSelected into prop, and init runs last.
    return checkBox(text).applyToComponent { isSelected = prop.get() }
        .onChange { prop.set(it.isSelected) }
        .apply(init)
}

/**
 * Adds a color picker panel to the row with custom border styling and optional configuration.
 *
 * ## Usage Examples
 * ```kotlin
 * colorPicker()
 * ```
 *
 * ## Border Styling
 * The text fields inside the color panel get a line border.
 *
 * ## Return Value
 * Returns a `Cell<ColorPanel>` instance that represents the added color picker,
 * allowing for further configuration if needed.
 *
 * @param init Configuration block for the color picker by providing an extension function to the `Cell<ColorPanel>` context
 * @return The configured `Cell<ColorPanel>` containing the new color picker
 *
 * @see com.intellij.ui.ColorPanel
 */
fun Row.colorPicker(init: Cell<ColorPanel>.() -> Unit = {}): Cell<ColorPanel> {
    // Walks only the direct children of the ColorPanel; nested components are not visited.
    return cell(ColorPanel()).applyToComponent {
        for (part in components) {
            // Children that are not JTextField keep their existing borders.
            if (part !is JTextField) {
                continue
            }
            // Each text field child receives its own border from BorderFactory.createLineBorder,
            // replacing the border it had.
            part.border = BorderFactory.createLineBorder()
        }
    }.apply(init)
}

/**
 * Adds a dropdown combo box to the row with DSL-style configuration.
 *
 * ## Purpose
 * This method creates a dropdown that uses a `DarculaComboBoxUI` with a
 * `DarculaComboBoxBorder`. Its preferred width is based on the longest item text,
 * limited to [DROPDOWN_MAX_WIDTH_UNSCALED] scaled pixels.
 *
 * ## Usage Examples
 * ```kotlin
 * dropdown(listOf("Option 1", "Option 2", "Option 3"))
 * ```
 *
 * ## Return Value
 * Returns a `Cell<ComboBox<T>>` instance representing the dropdown,
 * allowing for further configuration and state management if needed.
 *
 * ## Type Parameters
 * @param T The type of items in the dropdown
 *
 * @param items Collection of items to populate the dropdown
 * @param init Configuration block for the dropdown by providing an extension function to the `Cell<ComboBox<T>>` context
 * @return The configured `Cell<ComboBox<T>>` containing the new dropdown
 *
 * @see com.intellij.openapi.ui.ComboBox
 * @see DROPDOWN_DEFAULT_ARROW_BUTTON_WIDTH
 * @see DROPDOWN_MAX_WIDTH_UNSCALED
 */
fun <T> Row.dropdown(items: Collection<T>, init: Cell<ComboBox<T>>.() -> Unit = {}): Cell<ComboBox<T>> {
    // An anonymous ComboBox subclass lets the preferred width follow the item texts while the
    // height stays the one computed by the superclass.
    val comboBox = object : ComboBox<T>() {

        // Holds the widest item text in pixels, or null when it must be measured again; the
        // item-changing overrides below reset it, and @Volatile makes a write from one thread
        // visible to reads on another.
        @Volatile
        private var cachedMaxItemWidth: Int? = null

        override fun getPreferredSize(): Dimension {
            // Only the height is taken from the default computation; the default width is
            // discarded.
            val preferredHeight = super.getPreferredSize().height

            // Measures lazily on the first size request after a reset, so repeated layout passes
            // reuse the stored width instead of measuring every item again.
            val maxItemWidth = cachedMaxItemWidth ?: run {
                val fontMetrics = getFontMetrics(font)
                // Takes the widest string over all items; with no items, maxOfOrNull gives null
                // and the width falls back to 0.
                val calculatedWidth = (0 until itemCount).maxOfOrNull { i ->
                    val item = getItemAt(i)
                    // Null items are measured as an empty string, giving width 0; other items are
                    // measured by their toString text in the current font.
                    fontMetrics.stringWidth(item?.toString() ?: "")
                } ?: 0
                // Caches even a result of 0, so an empty dropdown is not measured again until an
                // item is added or removed through the overrides below.
                cachedMaxItemWidth = calculatedWidth
                calculatedWidth
            }

            // Uses the real arrow button's preferred width when a BasicArrowButton exists inside
            // the combo box; otherwise falls back to the scaled default constant.
            val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)
            val arrowButtonWidth = arrowButton?.preferredSize?.width
                ?: JBUI.scale(DROPDOWN_DEFAULT_ARROW_BUTTON_WIDTH)

            // Safety margin of two character widths
            val referenceCharWidth = getFontMetrics(font).charWidth('A')
            // Adds twice the width of 'A' in the current font to the measured text, e.g. 16 pixels
            // when 'A' is 8 pixels wide.
            val safetyMargin = referenceCharWidth * 2

            // Worked example at scale 1: a longest item of 120 pixels, insets of 3 and 3, no arrow
            // button found (default 20) and a margin of 16 give 120 + 3 + 3 + 20 + 16 = 162.
            val calculatedWidth = maxItemWidth + insets.left + insets.right +
                    arrowButtonWidth + safetyMargin

            // Caps the width at the scaled maximum: the 162 from above is kept, while a 500-pixel
            // item would give 542 and be cut to 400.
            val finalWidth = min(
                calculatedWidth,
                JBUI.scale(DROPDOWN_MAX_WIDTH_UNSCALED)
            )
            // A new Dimension is built on every call, so callers that modify the returned object
            // cannot affect the cached width.
            return Dimension(finalWidth, preferredHeight)
        }

        override fun addItem(item: T) {
            super.addItem(item)
            // Clearing after super.addItem means the next getPreferredSize also measures the new
            // item; this runs once for each item added in the loop below.
            cachedMaxItemWidth = null // Invalidate cache when items change
        }

        override fun removeItem(anObject: Any?) {
            super.removeItem(anObject)
            // Removing the widest item can shrink the dropdown, so the width is measured again on
            // the next size request.
            cachedMaxItemWidth = null // Invalidate cache when items change
        }

        override fun removeAllItems() {
            super.removeAllItems()
            // After all items are removed, the next measurement finds no items and stores 0.
            cachedMaxItemWidth = null // Invalidate cache when items change
        }

        override fun intervalAdded(e: ListDataEvent?) {
            cachedMaxItemWidth = null
            super.intervalAdded(e)
        }

        override fun intervalRemoved(e: ListDataEvent?) {
            cachedMaxItemWidth = null
            super.intervalRemoved(e)
        }

        override fun contentsChanged(e: ListDataEvent?) {
            cachedMaxItemWidth = null
            super.contentsChanged(e)
        }

        override fun setModel(aModel: ComboBoxModel<T>?) {
            cachedMaxItemWidth = null
            super.setModel(aModel)
        }

        override fun setFont(font: Font?) {
            cachedMaxItemWidth = null
            super.setFont(font)
        }
    }
    // Items are added one by one through the overridden addItem, so the collection's iteration
    // order becomes the dropdown order, and each call clears the cached width.
    for (item in items) {
        comboBox.addItem(item)
    }

    return cell(comboBox).applyToComponent {
        // The UI is replaced after the cell is created but before init runs, so init can still
        // change it; installing the UI is what triggers installDefaults below.
        setUI(object : DarculaComboBoxUI() {
            override fun installDefaults() {
                super.installDefaults()
                // Set after super.installDefaults, so this border replaces any border the default
                // installation set; comboBox here is the UI's reference to the combo box it is
                // installed on, not the outer local of the same name.
                this.comboBox.border = DarculaComboBoxBorder()
            }
        })
    }.apply(init)
}

/**
 * Adds a button to the row with custom click handling and DSL-style configuration.
 *
 * ## Purpose
 * This method creates a non-opaque `JButton` that invokes [onClick] when it is clicked.
 *
 * ## Usage Examples
 * ```kotlin
 * button("Click Me", { println("Button clicked!") })
 * ```
 *
 * ## Click Handling
 * The button's click action is connected to the button's click event via `addActionListener`.
 *
 * ## Return Value
 * Returns a `Cell<JButton>` instance representing the added button,
 * allowing for further configuration if needed.
 *
 * @param text The text to display on the button
 * @param onClick Callback function invoked when the button is clicked
 * @param init Configuration block for the button by providing an extension function to the `Cell<JButton>` context
 * @return The configured Cell containing the new button
 *
 * @see javax.swing.JButton
 */
fun Row.button(text: String, onClick: JButton.() -> Unit, init: Cell<JButton>.() -> Unit = {}): Cell<JButton> {
    val button = JButton(text).apply {
        // Marks the button as not painting every pixel of its bounds, so the parent's background
        // can show through where the button does not paint.
        isOpaque = false
        // Inside apply, this is the JButton, so onClick is invoked with the button as its receiver
        // and can change the button's own text or state; the ActionEvent is not passed on.
        addActionListener { onClick(this) }
    }

    return cell(button).apply(init)
}

/**
 * Adds a [LabelButton] with the given text to the row.
 *
 *```Kotlin
 * labelButton("Click me") {
 *     // configure the cell of the label button
 * }
 * ```
 *
 * @param text Initial text content of the label
 * @param init Configuration block for the label by providing an extension function to the `Cell<LabelButton>` context
 * @return The configured `Cell<LabelButton>` containing the new button
 */
fun Row.labelButton(text: String, init: Cell<LabelButton>.() -> Unit = {}): Cell<LabelButton> {
    // Wraps the new LabelButton in a cell and applies init; no listener or property binding is
    // added here.
    return cell(LabelButton(text)).apply(init)
}

/**
 * Revalidates [validator] on every text change; the listener is re-registered when the field gets a new
 * parent and removed when it is detached.
 */
fun JTextField.revalidateOnTextChange(validator: ComponentValidator) {
    val documentListener = object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) = validator.revalidate()
    }
    document.addDocumentListener(documentListener)
    addHierarchyListener { e ->
        if (e.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong() != 0L) {
            document.removeDocumentListener(documentListener)
            if (parent != null) document.addDocumentListener(documentListener)
        }
    }
}
